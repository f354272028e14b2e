/* Stands in for the host application server: the details of a job done at a device (base of copy details). */
package com.brarorex.server.lang.ext.device;

import java.io.Serializable;

public abstract class JobDetails implements Serializable {

    private static final long serialVersionUID = 1L;
}
