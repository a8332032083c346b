/*
 * Spring condition that registers the built-in session manager only when dlt.pc.session.enable
 * parses as true. An absent property counts as off.
 */
package com.evletix.ft.dlt.pc.session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * 是否启用自带的Session Manager的自动条件配置类
 */
public class DefaultSessionManagerEnabled implements ConfigurationCondition {
    private static final Logger logger = LoggerFactory.getLogger(DefaultSessionManagerEnabled.class);

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        String enabled = conditionContext.getEnvironment().getProperty("dlt.pc.session.enable");
        //如果不配置就当作关闭
        if(enabled == null) {
            logger.info("自带的Session Manager未被配置为打开，将被关闭。");
            return false;
        }else if(Boolean.valueOf(enabled)){
            logger.info("自带的Session Manager被配置为打开，将被启用。");
            return true;
        }else{
            logger.info("自带的Session Manager被配置为关闭，将不被启用。");
        }

        return false;
    }

    /**
     * REGISTER_BEAN makes Spring evaluate this while registering beans of the annotated
     * configuration rather than while parsing it.
     */
    @Override
    public ConfigurationPhase getConfigurationPhase() {
        return ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN;
    }
}
