/* Stands in for the host application server: a bean that exists only while a host feature is active. */
package com.brarorex.server.spring.condition;

import com.brarorex.server.lang.feature.PaperCutFeatures;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Documented
@Conditional(ConditionalOnFeature.FeatureCondition.class)
public @interface ConditionalOnFeature {

    PaperCutFeatures value();

    /** Matches when the feature named in the annotation is active. */
    class FeatureCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnFeature.class.getName());
            return attributes != null && ((PaperCutFeatures) attributes.get("value")).isActive();
        }
    }
}
