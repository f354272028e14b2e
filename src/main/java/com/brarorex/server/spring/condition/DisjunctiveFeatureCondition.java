/*
 * Spring condition that passes when at least one feature listed on the element's
 * DisjunctiveConditionalOnFeature annotation is active.
 */
package com.brarorex.server.spring.condition;

import com.brarorex.server.lang.feature.PaperCutFeatures;

import java.util.Arrays;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class DisjunctiveFeatureCondition implements Condition {
    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        final var attributes = annotatedTypeMetadata.getAnnotationAttributes(DisjunctiveConditionalOnFeature.class.getName());
		final var features = (PaperCutFeatures[]) attributes.get("value");
		// Stops at the first active feature; an empty feature array matches nothing, so the
		// condition fails.
		return Arrays.stream(features).anyMatch(PaperCutFeatures::isActive);
    }
}
