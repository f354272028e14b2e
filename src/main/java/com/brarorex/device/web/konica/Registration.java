/*
 * Holds one application registration: its application number, the optional server host and port,
 * and the optional Application record, with a Guava-built toString for logging.
 */
package com.brarorex.device.web.konica;

import com.google.common.base.MoreObjects;

import javax.annotation.Nullable;

public class Registration {

  /**
   * The number and the application can change after construction; host and port are fixed once the
   * constructor sets them.
   */
  private short appNo;
  @Nullable private final String serverHostname;
  @Nullable private final Integer serverPort;
  @Nullable private Application application;

  /**
   * Package-private, so registrations are created only within this package; any of the nullable
   * arguments may be passed as null.
   */
  Registration(
      final short appNo,
      @Nullable final String serverHostname,
      @Nullable final Integer serverPort,
      @Nullable final Application application) {

    this.appNo = appNo;
    this.serverHostname = serverHostname;
    this.serverPort = serverPort;
    this.application = application;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("application", application)
        .add("appNo", appNo)
        .add("serverHostname", serverHostname)
        .add("serverPort", serverPort)
        .toString();
  }

  public short getAppNo() {
    return appNo;
  }

  public void setAppNo(short appNo) {
    this.appNo = appNo;
  }

  @Nullable
  public String getServerHostname() {
    return serverHostname;
  }

  @Nullable
  public Integer getServerPort() {
    return serverPort;
  }

  @Nullable
  public Application getApplication() {
    return application;
  }

  public void setApplication(@Nullable final Application application) {
    this.application = application;
  }
}
