/*
 * Event asking a scan session to cancel a given job on its device. It adds no data of its own, so
 * equality and hashing depend only on the job and the device id.
 */
package com.brarorex.device.web.hp.scan;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanJobEvent;

import java.util.Objects;

public class HpScanJobRequestToCancelEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {
   private static final long serialVersionUID = -5656251847836302433L;

   public HpScanJobRequestToCancelEvent(final T job) {
      super(job);
   }

   @Override
   public int hashCode() {
      int hash = 7;
      // Hashes the same two values that equals compares, so equal events always produce equal hash
      // codes.
      hash = 31 * hash + Objects.hashCode(this.job);
      hash = 31 * hash + Long.hashCode(this.deviceId);
      return hash;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      // An exact class check rather than instanceof, so an instance of a subclass never equals
      // this event even when the job and device match.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final HpScanJobRequestToCancelEvent<?> other = (HpScanJobRequestToCancelEvent<?>) obj;
      if (this.deviceId != other.deviceId) {
         return false;
      }
      return Objects.equals(this.job, other.job);
   }

   @Override
   public String toString() {
      return getClass().getSimpleName() + "{" + "deviceId=" + this.deviceId + ", job=" + this.job + '}';
   }
}
