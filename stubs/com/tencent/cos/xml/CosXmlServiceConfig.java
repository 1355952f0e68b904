// Stand-in for Tencent COS's CosXmlServiceConfig: holds the service settings the project sets.
package com.tencent.cos.xml;

public class CosXmlServiceConfig {
    private final Builder builder;

    private CosXmlServiceConfig(Builder builder) {
        this.builder = builder;
    }

    public String getRegion() {
        return builder.region;
    }

    public static class Builder {
        private String region;
        /**
         * Apart from region, this stub only stores these settings and nothing here reads them
         * back, whereas the real config exposes each one and applies it to the service's requests.
         */
        private boolean debuggable;
        private boolean https;
        private int connectionTimeout;
        private int socketTimeout;
        private String hostFormat;
        private boolean accelerate;
        private boolean quic;

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder setConnectionTimeout(int ms) {
            this.connectionTimeout = ms;
            return this;
        }

        public Builder setSocketTimeout(int ms) {
            this.socketTimeout = ms;
            return this;
        }

        public Builder setHostFormat(String hostFormat) {
            this.hostFormat = hostFormat;
            return this;
        }

        public Builder setAccelerate(boolean accelerate) {
            this.accelerate = accelerate;
            return this;
        }

        public Builder enableQuic(boolean quic) {
            this.quic = quic;
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
