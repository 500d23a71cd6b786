/*
 * Immutable SDK settings (app id, debug flag, media code, serial number, package name) created
 * through a nested Builder. toString writes every field into a JSON object, and
 * Builder.build(String) reads the same keys back, so a config can be saved as text and restored.
 */
package com.ij.f.d.ad;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class FADConfig {
    private String appId;
    private boolean debug;
    private String mediaCode;
    private String serialNo;
    private String packageName;

    public String getAppId() {
        return appId;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getMediaCode() {
        return mediaCode;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public String toString() {
        // Putting a null value removes that key from JSONObject, so unset string fields are left
        // out of the saved JSON.
        JSONObject j = new JSONObject();
        try {
            j.put("appId", this.appId);
            j.put("debug", this.debug);
            j.put("mediaCode", this.mediaCode);
            j.put("serialNo", this.serialNo);
            j.put("packageName", this.packageName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }

    /**
     * The private constructor means instances come only from the Builder.
     */
    private FADConfig() {
    }

    public static class Builder {
        private String appId;
        private boolean debug;
        private String mediaCode;
        private String serialNo;
        private String packageName;

        public Builder(Context context) {
            // The package name is taken from the context and has no setter, so build() always
            // records the app that created the builder.
            this.packageName = context.getPackageName();
        }

        /**
         * 应用Id
         *
         * @param appId app id
         * @return builder
         */
        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * 是否开启调试模式 默认不打日志
         *
         * @param debug debug
         * @return builder
         */
        public Builder debug(boolean debug) {
            this.debug = debug;
            return this;
        }

        /**
         * 媒体素材代码
         *
         * @param mediaCode media code
         * @return builder
         */
        public Builder mediaCode(String mediaCode) {
            this.mediaCode = mediaCode;
            return this;
        }

        /**
         * 序列号
         *
         * @param serialNo serial no
         * @return builder
         */
        public Builder serialNo(String serialNo) {
            this.serialNo = serialNo;
            return this;
        }

        /**
         * 根据当前设置创建配置
         *
         * @return FADConfig
         */
        public FADConfig build() {
            // Each build call copies the current builder values into a new config, so later setter
            // calls do not change configs already built.
            final FADConfig config = new FADConfig();
            config.appId = this.appId;
            config.debug = this.debug;
            config.mediaCode = this.mediaCode;
            config.serialNo = this.serialNo;
            config.packageName = this.packageName;
            return config;
        }

        /**
         * 从 JSON 字符串解析配置, 解析失败时返回 null
         *
         * @param json json
         * @return FADConfig
         */
        public FADConfig build(String json) {
            FADConfig config = null;
            try {
                final JSONObject jsonObject = new JSONObject(json);
                config = new FADConfig();
                // optString turns absent keys into empty strings, so a null field comes back as an
                // empty string, and debug defaults to false; packageName is read from the JSON,
                // not from the builder's context.
                config.appId = jsonObject.optString("appId");
                config.debug = jsonObject.optBoolean("debug");
                config.mediaCode = jsonObject.optString("mediaCode");
                config.serialNo = jsonObject.optString("serialNo");
                config.packageName = jsonObject.optString("packageName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return config;
        }
    }
}
