/*
 * Static facade that gathers app, device, user, location and risk-control values as strings for
 * request parameters. Its getters delegate to XMGlobal, XMParamFade, XMFlavorShade,
 * XMLocationManager, SecurityInfoManagerDelegate, AppSrcqidManager or the platform Build and
 * display APIs. Three map builders bundle these values into the common, second-level and
 * risk-control parameter sets. Each builder returns an empty map until XMGlobal reports the SDK as
 * initialised. The only state held here is openBatchId, which is computed once and then reused
 * within the process.
 */
package com.xm.xmcommon;

import android.os.Build;
import android.text.TextUtils;

import com.xm.xmcommon.base.XMFlavorShade;
import com.xm.xmcommon.base.XMGlobal;
import com.xm.xmcommon.base.XMParamFade;
import com.xm.xmcommon.business.location.XMLocationManager;
import com.xm.xmcommon.business.manager.AppSrcqidManager;
import com.xm.xmcommon.business.referrer.AppMarketReferrerManager;
import com.xm.xmcommon.business.security.SecurityInfoManagerDelegate;
import com.xm.xmcommon.business.storage.XMCommonSpManager;
import com.xm.xmcommon.util.XMDateUtil;
import com.xm.xmcommon.util.XMDeviceIdUtil;
import com.xm.xmcommon.util.XMMD5Util;
import com.xm.xmcommon.util.XMNetworkUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class XMParam {
    /**
     * 获取渠道信息
     *
     * @return
     */
    public static String getAppTypeId() {
        return XMGlobal.getAppTypeId();
    }

    /**
     * 获取appqid
     *
     * @return
     */
    public static String getAppQid() {
        return XMGlobal.getAppQid();
    }

    public static String getCleanAppQid() {
        return XMGlobal.getCleanAppQid();
    }

    /**
     * 获取app版本
     *
     * @return
     */
    public static String getAppVer() {
        return XMGlobal.getAppVer();
    }

    /**
     * 获取app版本号int
     *
     * @return
     */
    public static String getAppVerInt() {
        return XMGlobal.getAppVerInt();
    }

    public static String getAppSmallVer(){
        return XMGlobal.getAppSmallVer();
    }

    public static String getAppSmallVerInt(){
        return XMGlobal.getAppSmallVerInt();
    }


    /**
     * 安装时间
     *
     * @return
     */
    public static String getInstallTime() {
        return XMGlobal.getInstallDate();
    }

    /**
     * IMEI
     *
     * @return
     */
    public static String getIme() {
        // Reads through XMGlobal's context on each call; nothing is cached in this class.
        return XMDeviceIdUtil.getIme(XMGlobal.getContext());
    }

    /**
     * 获取android唯一id
     *
     * @return
     */
    public static String getDeviceId() {
        return XMDeviceIdUtil.getAndroidID(XMGlobal.getContext());
    }

    /**
     * 获取advertiser id
     * @return
     */
    public static String getAAID() {
        return XMFlavorShade.getInstance().getAAID();
    }

    /**
     * 获取OAID
     * @return
     */
    public static String getOAID() {
        return XMFlavorShade.getInstance().getOAID();
    }

    /**
     * 操作系统
     *
     * @return
     */
    public static String getOs() {
        // Fixed value, independent of the device.
        return "Android";
    }

    /**
     * 操作系统版本
     *
     * @return
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取设备型号
     *
     * @return
     */
    public static String getDevice() {
        return Build.MODEL;
    }

    /**
     * 获取设备品牌
     *
     * @return
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * 获取分辨率
     *
     * @return
     */
    public static String getPixel() {
        // Format is width*height in pixels from the application resources' display metrics, e.g.
        // "1080*2340".
        return XMGlobal.getContext().getResources()
                        .getDisplayMetrics().widthPixels
                        + "*"
                        + XMGlobal.getContext().getResources()
                        .getDisplayMetrics().heightPixels;
    }

    /**
     * 获取网络状态
     *
     * @return
     */
    public static String getNetwork() {
        return XMNetworkUtil.getNetWorkStatus(XMGlobal.getContext());
    }

    /**
     * 获取logintoken
     *
     * @return
     */
    public static String getLoginToken() {
        return XMParamFade.getCustomParams().getLoginToken();
    }

    /**
     * 获取用户id
     *
     * @return
     */
    public static String getAccid() {
        return XMParamFade.getCustomParams().getAccid();
    }

    /**
     * 获取muid
     *
     * @return
     */
    public static String getMuid() {
        return XMParamFade.getCustomParams().getMuid();
    }

    /**
     * 获取是否游客
     *
     * @return
     */
    public static String getIstourist() {
        // The boolean visitor flag is encoded as "1" or "0".
        return XMParamFade.getCustomParams().isVisitor() ? "1" : "0";
    }

    public static String getMoblie() {
        return XMParamFade.getCustomParams().getMobile();
    }

    /**
     * 获取经度
     *
     * @return
     */
    public static String getLng() {
        return XMLocationManager.getInstance().getLng();
    }

    /**
     * 获取纬度
     *
     * @return
     */
    public static String getLat() {
        return XMLocationManager.getInstance().getLat();
    }

    /**
     * 获取省份信息
     *
     * @return
     */
    public static String getProvince() {
        return XMLocationManager.getInstance().getProvince();
    }

    /**
     * 获取城市信息
     *
     * @return
     */
    public static String getCity() {
        return XMLocationManager.getInstance().getCity();
    }

    /**
     * 获取区县信息
     *
     * @return
     */
    public static String getDistrict() {
        return XMLocationManager.getInstance().getDistrict();
    }

    /**
     * Static, so every caller in the process shares the same id once it has been computed.
     */
    private static String openBatchId;

    public static String getOpenBatchId() {
        // Computed on first use, and again only if the result was empty; the millisecond timestamp
        // makes each process start produce a different id even on the same device.
        if (TextUtils.isEmpty(openBatchId)) {
            openBatchId = XMMD5Util.parseStrToMd5L16(System.currentTimeMillis() + getIme() + getDeviceId());
        }
        return openBatchId;
    }

    public static String getIsyueyu() {
        // isyueyu carries the value of SecurityInfoManagerDelegate.isRoot() unchanged.
        return SecurityInfoManagerDelegate.isRoot();
    }

    public static String getTs() {
        // Whole seconds, truncated: 1700000123456 ms gives "1700000123".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getSrcqid() {
        return AppSrcqidManager.getInstance().getSrcQid();
    }

    public static String getSrcplat() {
        return AppSrcqidManager.getInstance().getSrcPlat();
    }

    public static String getGoogleAdId(){
        return XMFlavorShade.getInstance().getGoogleId();
    }

    public static String getTimeZone(){
        return XMDateUtil.getCurrentTimeZone();
    }

    /**
     * 获取各个接口公用参数
     *
     * @return
     */
    public static Map<String, String> getAppCommonParamMap() {
        // A new mutable map on each call, so callers may add their own keys.
        Map<String, String> params = new HashMap<>();
        // Before initialisation no key is present at all, rather than keys with empty values.
        if (! XMGlobal.isSdkInit()) {
            return params;
        }

        params.put("imei", getIme());
        params.put("deviceid", getDeviceId());
        params.put("lt", getLoginToken());
        params.put("accid", getAccid());
        params.put("muid", getMuid());
        params.put("apptypeid", getAppTypeId());
        params.put("appqid", getAppQid());
        params.put("appcqid", getCleanAppQid());
        params.put("appver", getAppVer());
        params.put("appverint", getAppVerInt());
        params.put("os", getOs());
        params.put("osversion", getOsVersion());
        params.put("device", getDevice());
        params.put("devicebrand", getDeviceBrand());
        params.put("province", getProvince());
        params.put("city", getCity());
        // The key country is filled from getDistrict().
        params.put("country", getDistrict());
        params.put("pixel", getPixel());
        params.put("network", getNetwork());
        params.put("istourist", getIstourist());
        // Stays the same on every call within one process, unlike ts below, which changes each
        // second.
        params.put("obatchid", getOpenBatchId());
        params.put("isyueyu", getIsyueyu());
        params.put("ts", getTs());
        params.put("aaid", getAAID());
        params.put("oaid", getOAID());
        params.put("appvers",getAppSmallVer());
        params.put("appversint",getAppSmallVerInt());
        params.put("srcplat",getSrcplat());
        params.put("srcqid",getSrcqid());
        // userinfo holds the JSON text built by getUserInfo, not a nested map.
        params.put("userinfo",getUserInfo());
        params.put("refqid",getRefQidInfo());
        params.put("googleid", getGoogleAdId());
        params.put("timezone", getTimeZone());
        return params;
    }

    /**
     * 获取各个接口公用二级参数
     *
     * @return
     */
    public static Map<String, String> getSecondAppCommonParamMap() {
        // Holds app info, two gyro readings, the base station and the coordinates; the empty-map
        // rule before initialisation applies here too.
        Map<String, String> params = new HashMap<>();
        if (! XMGlobal.isSdkInit()) {
            return params;
        }

        params.put("appinfo", getAppInfo());
        params.put("laststat", getLastGyroXYZ());
        params.put("thisstat", getThisGyroXYZ());
        params.put("basestation", getBaseStation());
        params.put("lng", getLng());
        params.put("lat", getLat());
        return params;
    }

    public static String getLastGyroXYZ() {
        return SecurityInfoManagerDelegate.getLastGyroXYZ();
    }

    public static String getThisGyroXYZ() {
        return SecurityInfoManagerDelegate.getThisGyroXYZ();
    }

    public static String getAppInfo() {
        return SecurityInfoManagerDelegate.getAppInfo();
    }

    /**
     * 获取各个接口风控参数
     *
     * @return
     */
    public static Map<String, String> getRiskControlAppCommonMap() {
        // Same empty-map rule; device_restart and open_password come straight from
        // SecurityInfoManagerDelegate.
        Map<String, String> params = new HashMap<>();
        if (! XMGlobal.isSdkInit()) {
            return params;
        }
        params.put("smdeviceid", getSmDeviceId());
        params.put("appinfolist", getAppInfoList());
        params.put("startingprogram", getStartingProgram());
        params.put("installtime", getInstallTimeForRiskControl());
        params.put("device_restart", SecurityInfoManagerDelegate.getDeviceRestartTime());
        params.put("open_password", SecurityInfoManagerDelegate.openPassword());
        return params;
    }

    /**
     * 设备指纹
     *
     * @return
     */
    public static String getSmDeviceId() {
        return XMFlavorShade.getInstance().getSmDeviceId();
    }

    public static String getAppInfoList() {
        return  XMFlavorShade.getInstance().getAppInfoList();
    }

    public static String getStartingProgram() {
        return XMFlavorShade.getInstance().getStartingProgram();
    }

    // 获取拼接后的安装时间
    public static String getInstallTimeForRiskControl() {
        // Returns "" whenever the stored install date cannot be converted.
        String ymdDate = "";
        try {
            ymdDate = XMGlobal.getInstallDate();
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            sdf.setLenient(false);
            // SimpleDateFormat places a two-digit year within 80 years before and 20 years after
            // the present; a null install date throws and lands in the catch.
            Date date = sdf.parse(ymdDate);
            SimpleDateFormat newSdf = new SimpleDateFormat("yyyy-MM-dd");
            // Six-digit yyMMdd text becomes ten-character yyyy-MM-dd text with a four-digit year
            // and dashes.
            ymdDate = newSdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
            ymdDate = "";
        }
        return ymdDate;
    }

    /**
     * 获取sdk版本
     *
     * @return
     */
    public static String getSdkVersion() {
        // A fixed prefix joined to the flavour's SDK type with an underscore.
        return "1.4.4_" + XMFlavorShade.getInstance().getSdkType();
    }

    /**
     * 获取安装分享的邀请码
     * @return
     */
    public static String getShareInstallInviteCode() {
        // Read from stored preferences; an unset key yields "".
        return XMCommonSpManager.getInstance().getString("share_install_invite_code", "");
    }

    /**
     * 获取安装分享来源参数
     * @return
     */
    public static String getShareInstallFrom() {
        return XMCommonSpManager.getInstance().getString("share_install_from", "");
    }

    /**
     * 获取安装分享的批次id
     * @return
     */
    public static String getShareInstallBatchId() {
        return XMCommonSpManager.getInstance().getString("share_install_batchid", "");
    }

    public static String getBaseStation() {
        return SecurityInfoManagerDelegate.getBaseStation();
    }

    /**
     * 获取用户登录信息
     * @return
     */
    public static String getUserInfo() {
        // Collects the fixed profile fields and then the extra map into one JSON object, returned
        // as its string form.
        JSONObject params = new JSONObject();
        try {
            Map<String, String> cusMap = new HashMap<>();
            // The millisecond install time is converted to seconds; zero or a negative value
            // becomes "" below.
            long installTime = XMGlobal.getAppLastInstallTime() / 1000;
            cusMap.put("sex", XMParamFade.getCustomParams().getSex());
            cusMap.put("bd", XMParamFade.getCustomParams().getBirthday());
            cusMap.put("regts", XMParamFade.getCustomParams().getRegisterTime());
            cusMap.put("lastinstall", installTime > 0 ? String.valueOf(installTime) : "");
            cusMap.put("usertype", XMParamFade.getCustomParams().getUserType());
            Map<String, String> ext = XMParamFade.getCustomParams().getExtraUserInfoMap();
            if (ext != null && ext.size() > 0) {
                // Added after the fixed fields, so an extra entry with the same key, e.g. sex,
                // replaces the fixed value.
                cusMap.putAll(ext);
            }
            for (Map.Entry<String, String> entry : cusMap.entrySet()) {
                String key = entry.getKey();
                // Null values become "" so every key still appears in the output; null keys are
                // skipped because JSONObject.put rejects them.
                String value = entry.getValue() == null ? "" : entry.getValue();
                if (key != null) {
                    params.put(key,value);
                }
            }
        } catch (Exception ex) {
            // On failure the keys put before the exception are still returned, or "{}" if none
            // were; key order follows the HashMap and is not fixed.
            ex.printStackTrace();
        }
        return params.toString();
    }

    /**
     * 获取跳转产品的参数
     * @return
     */
    public static String getRefQidInfo() {
        return AppMarketReferrerManager.getInstance().getRefQidInfo();
    }
}
