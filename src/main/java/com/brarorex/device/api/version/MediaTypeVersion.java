/*
 * Annotation marking a controller type or handler method as served only for a vendor media type of
 * the form application/vnd.subtype-version+suffix whose version falls between from and to
 * inclusive; a request condition reads these values when it is built.
 */
package com.brarorex.device.api.version;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping
@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface MediaTypeVersion {

    String subtype() default "papercut.app";

    // A blank from or to is turned into null when the values are read into a
    // MediaTypeVersionResource.
    String from() default "2.0.0";

    String to() default "2.1.0";

    String suffix() default "json";

}
