/*
 * Stands in for the host application server: the host services the program's components are
 * given, as beans of the root web application context. All of them share one HostData, loaded from
 * the host data file when the context starts.
 */
package com.brarorex.server.host;

import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.device.session.EmbeddedSessionService;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.TransactionHelper;
import com.brarorex.server.lang.service.UserManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

@Configuration
public class HostServicesConfig {

    @Bean
    public HostData hostData() {
        return HostData.load();
    }

    @Bean
    public ExtDeviceTypeRegistry extDeviceTypeRegistry() {
        return new ExtDeviceTypeRegistry();
    }

    @Bean
    public ExtDeviceAPI extDeviceAPI(HostData hostData, ExtDeviceTypeRegistry registry) {
        return new ExtDeviceAPI(hostData, registry);
    }

    @Bean
    public ExtDeviceReleaseAPI extDeviceReleaseAPI(HostData hostData, ExtDeviceAPI extDeviceAPI) {
        return new ExtDeviceReleaseAPI(hostData, extDeviceAPI);
    }

    @Bean
    public EmbeddedSessionService embeddedSessionService(HostData hostData) {
        return new EmbeddedSessionService(hostData);
    }

    @Bean
    public ConfigManager configManager(HostData hostData) {
        return new ConfigManager(hostData);
    }

    @Bean
    public UserManager userManager(HostData hostData) {
        return new UserManager(hostData);
    }

    @Bean
    public TransactionHelper transactionHelper() {
        return new TransactionHelper();
    }

    @Bean
    public EventBus eventBus() {
        return new EventBus();
    }

    /** The stand-in keeps its state in memory, so a transaction has nothing to begin, commit or roll back. */
    @Bean
    public PlatformTransactionManager transactionManager() {
        return new AbstractPlatformTransactionManager() {
            @Override
            protected Object doGetTransaction() {
                return new Object();
            }

            @Override
            protected void doBegin(Object transaction, TransactionDefinition definition) {
            }

            @Override
            protected void doCommit(DefaultTransactionStatus status) {
            }

            @Override
            protected void doRollback(DefaultTransactionStatus status) {
            }
        };
    }
}
