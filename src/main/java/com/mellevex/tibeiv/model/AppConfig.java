/*
 * Holds the app's stored settings and counters and converts them to and from one flat JSON object
 * whose keys come from IConstant.keyList by position. parseJson and toJsonObject use the same
 * index for each field, 0 through 37, so the two must change together. RewardedAdLoader reads the
 * config through ConfigStore, updates the show counters, and saves it back through
 * ConfigStore.saveConfig. toString, inherited from JsonModel, prints the JSON form built here.
 */
package com.mellevex.tibeiv.model;

import com.mellevex.tibeiv.IConstant;

import org.json.JSONObject;

public final class AppConfig extends JsonModel<AppConfig> {
    /**
     * String fields start null, but after a successful parseJson none is null, since optString
     * yields an empty string for a missing key.
     */
    String packageName;
    String appKey;
    String deviceId;
    String region;
    String selectedApps;

    /**
     * Read by RewardedAdLoader: 1 tries AdMob then Facebook, 2 tries Facebook then AdMob, and any
     * other value tries Facebook only.
     */
    int adPriority;
    int adType;
    int useRewardedAd;
    int adCount;
    int clickLimit;
    long addOneHourTime;
    /**
     * Written by RewardedAdLoader.show as System.currentTimeMillis when that loader counts stats.
     */
    long lastShowTime;
    long sessionStart;
    long addOneHourCooldown;
    long addTwoHourCooldown;
    int maxRetry;
    /**
     * Raised by one for each counted call to RewardedAdLoader.show, then saved through
     * ConfigStore.
     */
    int showCount;
    int addHourEnabled;
    long intervalMs;
    long nextRequestTime;
    int stopOnNoReward;
    int failCount;
    long cacheTime;
    long bytesSent;
    long bytesReceived;
    String profileName;
    String serverIp;
    String username;
    String password;
    /**
     * Read with optInt and written back as an int, with no range check in this class.
     */
    int port;
    int appFilterMode;
    int configVersion;
    int apkCode;
    int msgStatus;
    int initFlag6;
    int initFlag7;
    int usedTraffic;
    int trafficLimit;

    @Override
    public AppConfig parseJson(String text) {
        try {
            // Only this constructor can throw on bad text; the opt getters below return 0, 0L or
            // an empty string for missing or mistyped keys instead of throwing.
            JSONObject jsonObject = new JSONObject(text);
            // Index 0 holds adPriority, 1 selectedApps and 2 adCount; every later index must match
            // the same field in toJsonObject.
            setAdPriority(jsonObject.optInt(IConstant.keyList[0]));
            setSelectedApps(jsonObject.optString(IConstant.keyList[1]));
            setAdCount(jsonObject.optInt(IConstant.keyList[2]));

            setPackageName(jsonObject.optString(IConstant.keyList[3]));
            setAppKey(jsonObject.optString(IConstant.keyList[4]));
            setDeviceId(jsonObject.optString(IConstant.keyList[5]));
            setRegion(jsonObject.optString(IConstant.keyList[6]));
            setAdType(jsonObject.optInt(IConstant.keyList[7]));
            // Long fields are read with optLong, and int fields with optInt, which narrows a
            // numeric value to int.
            setIntervalMs(jsonObject.optLong(IConstant.keyList[8]));
            setUseRewardedAd(jsonObject.optInt(IConstant.keyList[9]));
            setClickLimit(jsonObject.optInt(IConstant.keyList[10]));
            setSessionStart(jsonObject.optLong(IConstant.keyList[11]));
            setAddOneHourTime(jsonObject.optLong(IConstant.keyList[12]));
            setLastShowTime(jsonObject.optLong(IConstant.keyList[13]));
            setAddOneHourCooldown(jsonObject.optLong(IConstant.keyList[14]));
            setAddTwoHourCooldown(jsonObject.optLong(IConstant.keyList[15]));
            setMaxRetry(jsonObject.optInt(IConstant.keyList[16]));
            setShowCount(jsonObject.optInt(IConstant.keyList[17]));
            setAddHourEnabled(jsonObject.optInt(IConstant.keyList[18]));

            // Indices 19 to 37 continue the pattern; changing an index here without changing it in
            // toJsonObject makes a saved config read back into the wrong field.
            setStopOnNoReward(jsonObject.optInt(IConstant.keyList[19]));
            setFailCount(jsonObject.optInt(IConstant.keyList[20]));
            setNextRequestTime(jsonObject.optLong(IConstant.keyList[21]));
            setCacheTime(jsonObject.optLong(IConstant.keyList[22]));
            setBytesSent(jsonObject.optLong(IConstant.keyList[23]));
            setBytesReceived(jsonObject.optLong(IConstant.keyList[24]));
            setProfileName(jsonObject.optString(IConstant.keyList[25]));
            setServerIp(jsonObject.optString(IConstant.keyList[26]));
            setUsername(jsonObject.optString(IConstant.keyList[27]));
            setPassword(jsonObject.optString(IConstant.keyList[28]));
            setPort(jsonObject.optInt(IConstant.keyList[29]));
            setAppFilterMode(jsonObject.optInt(IConstant.keyList[30]));
            setConfigVersion(jsonObject.optInt(IConstant.keyList[31]));
            setApkCode(jsonObject.optInt(IConstant.keyList[32]));
            setMsgStatus(jsonObject.optInt(IConstant.keyList[33]));
            setInitFlag6(jsonObject.optInt(IConstant.keyList[34]));
            setInitFlag7(jsonObject.optInt(IConstant.keyList[35]));
            setUsedTraffic(jsonObject.optInt(IConstant.keyList[36]));
            setTrafficLimit(jsonObject.optInt(IConstant.keyList[37]));

            // Returns this same instance, so parsing into an existing AppConfig overwrites every
            // field listed above.
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null signals failure, but fields assigned before the exception keep their new values on
        // this instance.
        return null;
    }

    @Override
    public JSONObject toJsonObject() {
        try {
            // A new object on each call, filled from the current field values.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(IConstant.keyList[0], getAdPriority());
            // In org.json, put with a null value removes the key, so a null String field is left
            // out and reads back as an empty string through optString.
            jsonObject.put(IConstant.keyList[1], getSelectedApps());
            jsonObject.put(IConstant.keyList[2], getAdCount());

            jsonObject.put(IConstant.keyList[3], getPackageName());
            jsonObject.put(IConstant.keyList[4], getAppKey());
            jsonObject.put(IConstant.keyList[5], getDeviceId());
            jsonObject.put(IConstant.keyList[6], getRegion());
            jsonObject.put(IConstant.keyList[7], getAdType());
            // Longs are stored as JSON numbers, so epoch-millisecond times read back unchanged
            // through optLong.
            jsonObject.put(IConstant.keyList[8], getIntervalMs());
            jsonObject.put(IConstant.keyList[9], getUseRewardedAd());
            jsonObject.put(IConstant.keyList[10], getClickLimit());
            jsonObject.put(IConstant.keyList[11], getSessionStart());
            jsonObject.put(IConstant.keyList[12], getAddOneHourTime());
            jsonObject.put(IConstant.keyList[13], getLastShowTime());
            jsonObject.put(IConstant.keyList[14], getAddOneHourCooldown());
            jsonObject.put(IConstant.keyList[15], getAddTwoHourCooldown());
            jsonObject.put(IConstant.keyList[16], getMaxRetry());
            jsonObject.put(IConstant.keyList[17], getShowCount());
            jsonObject.put(IConstant.keyList[18], getAddHourEnabled());

            jsonObject.put(IConstant.keyList[19], getStopOnNoReward());
            jsonObject.put(IConstant.keyList[20], getFailCount());
            jsonObject.put(IConstant.keyList[21], getNextRequestTime());
            jsonObject.put(IConstant.keyList[22], getCacheTime());
            jsonObject.put(IConstant.keyList[23], getBytesSent());
            jsonObject.put(IConstant.keyList[24], getBytesReceived());
            jsonObject.put(IConstant.keyList[25], getProfileName());
            jsonObject.put(IConstant.keyList[26], getServerIp());
            jsonObject.put(IConstant.keyList[27], getUsername());
            jsonObject.put(IConstant.keyList[28], getPassword());
            jsonObject.put(IConstant.keyList[29], getPort());
            jsonObject.put(IConstant.keyList[30], getAppFilterMode());
            jsonObject.put(IConstant.keyList[31], getConfigVersion());
            jsonObject.put(IConstant.keyList[32], getApkCode());
            jsonObject.put(IConstant.keyList[33], getMsgStatus());
            jsonObject.put(IConstant.keyList[34], getInitFlag6());
            jsonObject.put(IConstant.keyList[35], getInitFlag7());
            jsonObject.put(IConstant.keyList[36], getUsedTraffic());
            jsonObject.put(IConstant.keyList[37], getTrafficLimit());

            return jsonObject;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // JsonModel's default returns null, so after an exception toString falls back to Object's
        // form.
        return super.toJsonObject();
    }

    /**
     * RewardedAdLoader fetches the config and calls this again in loadAd and in each fallback
     * step, so a saved change takes effect on the next step.
     */
    public int getAdPriority() {
        return adPriority;
    }

    public void setAdPriority(int adPriority) {
        this.adPriority = adPriority;
    }

    public String getSelectedApps() {
        return selectedApps;
    }

    public void setSelectedApps(String selectedApps) {
        this.selectedApps = selectedApps;
    }

    public int getAdCount() {
        return adCount;
    }

    public void setAdCount(int adCount) {
        this.adCount = adCount;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public long getIntervalMs() {
        return intervalMs;
    }

    public void setIntervalMs(long intervalMs) {
        this.intervalMs = intervalMs;
    }

    public int getUseRewardedAd() {
        return useRewardedAd;
    }

    public void setUseRewardedAd(int useRewardedAd) {
        this.useRewardedAd = useRewardedAd;
    }

    public int getClickLimit() {
        return clickLimit;
    }

    public void setClickLimit(int clickLimit) {
        this.clickLimit = clickLimit;
    }

    public long getSessionStart() {
        return sessionStart;
    }

    public void setSessionStart(long sessionStart) {
        this.sessionStart = sessionStart;
    }

    public long getAddOneHourTime() {
        return addOneHourTime;
    }

    public void setAddOneHourTime(long addOneHourTime) {
        this.addOneHourTime = addOneHourTime;
    }

    public long getLastShowTime() {
        return lastShowTime;
    }

    public void setLastShowTime(long lastShowTime) {
        this.lastShowTime = lastShowTime;
    }

    public long getAddOneHourCooldown() {
        return addOneHourCooldown;
    }

    public void setAddOneHourCooldown(long addOneHourCooldown) {
        this.addOneHourCooldown = addOneHourCooldown;
    }

    public long getAddTwoHourCooldown() {
        return addTwoHourCooldown;
    }

    public void setAddTwoHourCooldown(long addTwoHourCooldown) {
        this.addTwoHourCooldown = addTwoHourCooldown;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(int maxRetry) {
        this.maxRetry = maxRetry;
    }

    public int getShowCount() {
        return showCount;
    }

    public void setShowCount(int showCount) {
        this.showCount = showCount;
    }

    public int getAddHourEnabled() {
        return addHourEnabled;
    }

    public void setAddHourEnabled(int addHourEnabled) {
        this.addHourEnabled = addHourEnabled;
    }

    public int getStopOnNoReward() {
        return stopOnNoReward;
    }

    public void setStopOnNoReward(int stopOnNoReward) {
        this.stopOnNoReward = stopOnNoReward;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public long getNextRequestTime() {
        return nextRequestTime;
    }

    public void setNextRequestTime(long nextRequestTime) {
        this.nextRequestTime = nextRequestTime;
    }

    public long getCacheTime() {
        return cacheTime;
    }

    public void setCacheTime(long cacheTime) {
        this.cacheTime = cacheTime;
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public void setBytesSent(long bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getAppFilterMode() {
        return appFilterMode;
    }

    public void setAppFilterMode(int appFilterMode) {
        this.appFilterMode = appFilterMode;
    }

    public int getConfigVersion() {
        return configVersion;
    }

    public void setConfigVersion(int configVersion) {
        this.configVersion = configVersion;
    }

    public int getApkCode() {
        return apkCode;
    }

    public void setApkCode(int apkCode) {
        this.apkCode = apkCode;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
    }

    public int getInitFlag6() {
        return initFlag6;
    }

    public void setInitFlag6(int initFlag6) {
        this.initFlag6 = initFlag6;
    }

    public int getInitFlag7() {
        return initFlag7;
    }

    public void setInitFlag7(int initFlag7) {
        this.initFlag7 = initFlag7;
    }

    public int getUsedTraffic() {
        return usedTraffic;
    }

    public void setUsedTraffic(int usedTraffic) {
        this.usedTraffic = usedTraffic;
    }

    public int getTrafficLimit() {
        return trafficLimit;
    }

    public void setTrafficLimit(int trafficLimit) {
        this.trafficLimit = trafficLimit;
    }
}
