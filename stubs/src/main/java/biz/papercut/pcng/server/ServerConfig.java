/* Stands in for the host application server: the older name of the host's server settings (see the other ServerConfig). */
package biz.papercut.pcng.server;

public class ServerConfig {

    private final com.brarorex.server.lang.service.ServerConfig settings;

    public ServerConfig(com.brarorex.server.lang.service.ServerConfig settings) {
        this.settings = settings;
    }

    public String getInstallHome() {
        return settings.getInstallHome();
    }

    public boolean isRunningInDevelopmentEnvironment() {
        return settings.isRunningInDevelopmentEnvironment();
    }

    public int getServerSslPort() {
        return settings.getServerSslPort();
    }
}
