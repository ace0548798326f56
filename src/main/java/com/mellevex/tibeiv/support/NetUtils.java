/*
 * Static helpers used by the app's networking and settings code. They format durations and byte
 * sizes for display and copy a chosen proxy server into the stored config through ConfigStore.
 * They also list installed packages and map two-letter country codes to a flag drawable and a
 * display name. The rest handle raw network data: draining a buffer to a socket channel, turning
 * dotted IPv4 strings into numbers or bytes, and giving a fixed DNS server list.
 */
package com.mellevex.tibeiv.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.mellevex.tibeiv.R;
import com.mellevex.tibeiv.model.ProxyInfo;
import com.mellevex.tibeiv.model.AppConfig;
import com.mellevex.tibeiv.model.AppItem;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Ip相关工具类
 * 
 * 
 */
public final class NetUtils {
    /**
     * 将毫秒时长格式化为 HH:mm:ss
     */
    public static final String formatDuration(long duration) {
        // Negative input is clamped to zero so the output never shows a minus sign.
        duration = duration < 0 ? 0 : duration;
        long secondValue = duration / 1000;
        int hourValue = (int) (secondValue / 3600);
        // Subtracting the leftover seconds, taking the rest of the hour and dividing by 60 gives
        // the minutes, e.g. 3723000 ms gives 3723 s, (3720 % 3600) / 60 = 2, so the result is
        // "01:02:03".
        int minuteValue = (int) ((secondValue - secondValue % 60) % 3600) / 60;
        secondValue = secondValue % 60;
        // Hours are not wrapped at 24 and can have more than two digits, e.g. 100 hours prints
        // "100:00:00".
        return (hourValue < 10 ? ("0" + hourValue) : String.valueOf(hourValue))
                + ":"
                + (minuteValue < 10 ? ("0" + minuteValue)
                        : String.valueOf(minuteValue))
                + ":"
                + (secondValue < 10 ? ("0" + secondValue) : String
                        .valueOf(secondValue));

    }

    /**
     * 格式化尺寸
     */
    public static final String formatSize(long size) {
        // 不足1K
        if (size < 1024) {
            return size + "B";
        }

        // 不足1M
        long k = size / 1024;
        if (k < 1024) {
            return k + "KB";
        }
        // Two decimal places are kept by scaling by 100 before dividing and truncating, not
        // rounding, e.g. 1536000 bytes gives k = 1500, t = 146, so "1.46MB".
        long t = k * 100 / 1024;
        long m = t / 100;
        long dm = t % 100;

        // 是否小于G
        if (k < 1024 * 1024) {
            // A remainder below 10 gets a leading zero so 1.05 is not printed as 1.5.
            return m + "." + (dm < 10 ? "0" : "") + dm + "MB";
        }
        // The GB value truncates the same way, e.g. k = 2000000 gives 1953 * 100 / 1024 = 190, so
        // "1.90GB".
        t = k / 1024 * 100 / 1024;
        m = t / 100;
        dm = t % 100;
        return m + "." + (dm < 10 ? "0" : "") + dm + "GB";
    }

    /**
     * 保存VPN服务器配置到配置中心
     * 
     * @param server
     *            服务器信息
     * @param saveLevel
     *            是否保存机房信息
     * @param saveInterval
     *            是否保存自动切换信息
     */
    public static final void saveServerConfig(ProxyInfo server,
            boolean saveLevel, boolean saveInterval) {
        if (server == null) {
            return;
        }

        try {
            // The two-letter country code starts the profile name, which
            // ServerListLoader.getCountryCode later reads back as its first two characters.
            String serverConfig = server.getCountryCode() + "-" + "Line 1";
            // 保存配置信息
            AppConfig config = ConfigStore.getConfig();
            config.setProfileName(serverConfig);
            config.setServerIp(server.getProxyAddress());
            config.setUsername(server.getUsername());
            config.setPassword(server.getPassword());
            config.setPort(server.getSocks5Port());

            // 是否保存机房
            if (saveLevel) {
                config.setUseRewardedAd(server.isActive() ? 1 : 0);
            }

            // 是否更新间隔测试时间
            config.setUsedTraffic(0);
            config.setTrafficLimit(0);
            config.setBytesSent(0L);
            config.setBytesReceived(0L);
            if (saveInterval) {
                // Sets the interval to two hours (2 * 3600000 ms) from now, an absolute time in
                // milliseconds and not a duration.
                config.setIntervalMs(System.currentTimeMillis() + 2 * 3600000L);
            }
            ConfigStore.saveConfig(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取已经安装的程序列表
     * 
     * @return 已安装应用列表，失败的时候返回null
     */
    public static final List<AppItem> getInstalledApps(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            // Flag 0 requests only the basic package fields; label and icon are then loaded one by
            // one, which can be slow when many packages are installed.
            List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
            List<AppItem> result = new ArrayList<AppItem>();
            for (PackageInfo packageInfo : packageInfos) {
                AppItem appItem = new AppItem();
                // An app counts as a system app when the FLAG_SYSTEM bit is set in its application
                // flags.
                appItem.setSystemApp((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                appItem.setPackageName(packageInfo.packageName);
                appItem.setTitle(packageInfo.applicationInfo.loadLabel(pm));
                appItem.setAppId(packageInfo.versionName);
                appItem.setSortOrder(packageInfo.firstInstallTime);
                appItem.setIcon(packageInfo.applicationInfo.loadIcon(pm));
                result.add(appItem);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    
    /**
     * 获取国家图标
     */
    public static final int getCountryFlag(String countryCode) {
        // A switch on a null string throws NullPointerException, so callers must pass a non-null
        // code; any code not listed falls to the default drawable.
        switch (countryCode) {
        case "AU":
            return R.drawable.res_msmn;
        case "BR":
            return R.drawable.res_ptopm;
        case "CA":
            return R.drawable.res_ctoy;
        case "SG":
            return R.drawable.res_jtanhjxe;
        case "CH":
            return R.drawable.res_pbmx;
        case "FR":
            return R.drawable.res_gfpjmaxnr;
        case "HK":
            return R.drawable.res_dkhclf;
        case "JP":
            return R.drawable.res_tjindhurs;
        case "IL":
            return R.drawable.res_fmsgqcm;
        case "IT":
            return R.drawable.res_kczincaph;
        case "IN":
            return R.drawable.res_lvztrrxi;
        case "GB":
            return R.drawable.res_vgrz;
        case "DE":
            return R.drawable.res_xuph;
        case "KR":
            return R.drawable.res_jaow;
        case "ES":
            return R.drawable.res_kpeckxhw;
        case "NL":
            return R.drawable.res_eikqup;
        case "FI":
            return R.drawable.res_eebhmvmxa;
        case "NO":
            return R.drawable.res_puegpgt;
        case "PL":
            return R.drawable.res_jznepkxw;
        case "TR":
            return R.drawable.res_ygbjlgmh;
        default:
            return R.drawable.res_nottr;
        }
    }

    /**
     * 获取国家名字
     */
    public static final String getCountryName(String countryCode) {
        // Uses the same code list as getCountryFlag, so a flag and a name always match; unknown
        // codes get the default name, and null throws.
        switch (countryCode) {
        case "AU":
            return "Australia";
        case "BR":
            return "Brazil";
        case "CA":
            return "Canada";
        case "SG":
            return "Singapore";
        case "CH":
            return "Switzerland";
        case "FR":
            return "France";
        case "HK":
            return "Hong Kong";
        case "JP":
            return "Japan";
        case "IL":
            return "Israel";
        case "IT":
            return "Italy";
        case "IN":
            return "India";
        case "GB":
            return "United Kingdom";
        case "DE":
            return "Germany";
        case "KR":
            return "Korea";
        case "ES":
            return "Spain";
        case "NL":
            return "Netherlands";
        case "FI":
            return "Finland";
        case "NO":
            return "Norway";
        case "PL":
            return "Poland";
        case "TR":
            return "Turkey";
        default:
            return "United States";
        }
    }

    /**
     * 写TCP数据
     */
    public static final int tcpWriteData(SocketChannel socketChannel,
            ByteBuffer byteBuffer) {
        try {
            // Returns 0 without touching the buffer when there is no connected channel or no
            // buffer.
            if (socketChannel == null || !socketChannel.isConnected() || byteBuffer == null) {
                return 0;
            }
            // The caller fills the buffer in write mode; flip sets the limit to the current
            // position and the position to zero so exactly the filled bytes are sent.
            byteBuffer.flip(); // 反转
            int length = 0;
            // One write may send only part of the buffer, so it loops until nothing remains and
            // adds up the bytes sent.
            while (byteBuffer.hasRemaining()) {
                length += socketChannel.write(byteBuffer);
            }
            return length;
        } catch (Exception ex) {

        }
        // Any I/O exception also yields 0, so a return of 0 does not tell the caller how many
        // bytes, if any, were sent before the failure.
        return 0;
    }

    /**
     * 原样返回数据，不做处理
     */
    public static final ByteBuffer encodeBuffer(ByteBuffer byteBuffer) {
        return byteBuffer;
    }

    /**
     * ip字符串转换为long
     */
    public static final long ipToLong(String strIp) {
        // Expects exactly four dot-separated decimal parts; fewer parts throw
        // ArrayIndexOutOfBoundsException and non-numeric parts throw NumberFormatException.
        String[] ip = strIp.split("\\.");
        long ip1 = Long.parseLong(ip[0]);
        long ip2 = Long.parseLong(ip[1]);
        long ip3 = Long.parseLong(ip[2]);
        long ip4 = Long.parseLong(ip[3]);
        long ip_long = 0;
        ip_long = ip1 << 24;
        ip_long |= ip2 << 16;
        ip_long |= ip3 << 8;
        ip_long |= ip4;
        return ip_long;
    }

    /**
     * ip字符串转换为字节数组
     */
    public static final byte[] ipToByteArray(String strIp) {
        byte[] result = null;
        try {
            // A numeric string is parsed directly, giving 4 bytes for IPv4 or 16 for IPv6, but a
            // host name triggers a DNS lookup, so this can block.
            InetAddress address = InetAddress.getByName(strIp);
            result = address.getAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the lookup or parse failed.
        return result;
    }

    /**
     * 获取固定的DNS服务器列表
     */
    public static final List<String> queryDNSServers() {
        // A new list is built on each call, so callers may change it without affecting later
        // calls.
        List<String> result = new ArrayList<String>();
        result.add("8.8.8.8");
        result.add("8.8.4.4");
        return result;
    }
}
