/*
 * Bridges the popups to the app market and to the download engine: it starts and cancels downloads
 * through VendingDownloadImpl, reads completion from the UrlProjection status, installs finished
 * packages and sends the market routing intents. Every routing request goes through routeToPage,
 * which wraps a page name and its parameters in one JSON extra on the ROUTE_ACTION intent.
 * hasVendingApp checks that some package starting with PACKAGE_PREFIX can receive that intent.
 */
package com.mivaria.operate.impl.popup;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.popup.GamesPopupWindowModel.GameInfo;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.download.UrlProjection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DownloadHandler {

  /**
   * 使市场路由到指定界面的Action
   */
  public static final String ROUTE_ACTION = "com.ssbq.vending.action.ROUTE";

  /**
   * 市场包名前缀
   */
  public static final String PACKAGE_PREFIX = "com.ssbq.";

  public static void dismissDialog(DialogInterface dialog) {
    dialog.dismiss();
  }

  /**
   * 取消市场下载任务
   */
  public static void cancelVendingDownload() {
    VendingDownloadImpl.cancel();
  }

  /**
   * 打开市场首页分类标签
   */
  public static void openHomeTab() {
    JSONObject parameters = new DLLJson().put("tab_keys", "main-indexClassify")
        .toJson();
    routeToPage(parameters, "home");
  }

  /**
   * 开始下载
   */
  public static void startDownload(UrlProjection projection, DownloadProgress downloadProgress) {
    VendingDownloadImpl.start(projection, downloadProgress);
  }

  /**
   * 是否已下载完成
   */
  public static boolean isDownloaded(UrlProjection projection) {
    return projection.status() == DownloadManager.STATUS_SUCCESSFUL;
  }

  /**
   * 安装已下载的安装包
   */
  public static void installApk(UrlProjection projection) {
    // Only a successful DownloadManager status counts as downloaded; any other status, running or
    // paused included, shows the missing-file toast instead of trying to install.
    if (isDownloaded(projection)) {
      if (!App.install(new File(projection.filepath()))) {
        DLLToast.show(Res.string("thee_ope_impl_upd_error_launch_apk_installer"));
      }
    } else {
      DLLToast.show(Res.string("thee_ope_impl_upd_error_no_file"));
    }
  }

  public static void deleteDirectory(File dir) {
    if (dir.exists() && dir.isDirectory()) {
      File[] files = dir.listFiles();
      // listFiles returns null on an I/O error or when the path is not a directory, and the loop
      // is skipped then.
      if (files != null) {
        for (File file : files) {
          // Children go first because File.delete removes a directory only when it is empty; a
          // file that fails to delete is skipped silently, so the final dir.delete can then fail
          // too.
          if (file.isDirectory()) {
            deleteDirectory(file);
          } else {
            file.delete();
          }
        }
      }
      dir.delete();
    }
  }

  /**
   * 检查是否存在市场
   */
  public static boolean hasVendingApp() {
    Intent intent = new Intent(ROUTE_ACTION);
    PackageManager pm = AlContext.appContext().getPackageManager();
    List<ResolveInfo> list =
        pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    List<String> apps = new ArrayList<>();
    // An activity answering the route action counts only when its package starts with the market
    // prefix, so other apps that declare the same action do not make this return true.
    for (ResolveInfo resolveInfo : list) {
      String packageName = resolveInfo.activityInfo.packageName;
      AlLog.i("queryAction pkg %s", packageName);
      if (packageName.startsWith(PACKAGE_PREFIX)) {
        apps.add(packageName);
      }
    }
    return !apps.isEmpty();
  }

  /**
   * 游戏详情界面
   */
  public static void openGameDetail(GameInfo gameInfo) {
    // The game id is sent together with auto_download true, so the routed extra becomes
    // {"router":"game/detail","params":{"id":...,"auto_download":true}}.
    JSONObject parameters = new DLLJson().put("id", gameInfo.id())
        .put("auto_download", true)
        .toJson();
    routeToPage(parameters, "game/detail");
  }

  /**
   * 下载进度等于下载尺寸，即真实进度为 100 %
   */
  public static boolean isSizeComplete(String sizeInfo) {
    // Expects "written / total" with an M suffix: "12.5M / 12.5M" parses to 12.5 and 12.5, ratio
    // 1, so true; "10M / 20M" gives 0.5, so false. Text without exactly one " / " separator
    // returns false, while a part that is not a number once M is removed throws
    // NumberFormatException.
    String[] split = sizeInfo.split(" / ");
    if (split.length == 2) {
      double leftPart = Double.parseDouble(split[0].replace("M", "").trim());
      double rightPart = Double.parseDouble(split[1].replace("M", "").trim());
      double sizeRatio = leftPart / rightPart;
      // Exact equality is used, so only identical parsed values give 1; "0M / 0M" yields NaN and
      // returns false.
      return sizeRatio == 1;
    }
    return false;
  }

  public static void routeToPage(JSONObject parameters, String router) {
    /*
    {
        "router": "home",
        "params":{
            "tab_keys":"main-indexClassify"
        }
    }
    */
    try {
      JSONObject jsonParameter = new JSONObject();
      jsonParameter.put("router", router);
      jsonParameter.put("params", parameters);
      Intent intent = new Intent(ROUTE_ACTION);
      intent.putExtra("data", jsonParameter.toString());
      // The intent is started from the game activity; any failure, such as no market activity
      // handling the action, is caught and only logged, so callers get no signal.
      Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
      activity.startActivity(intent);
    } catch (Throwable throwable) {
      AlLog.e(throwable.toString());
    }
  }
}
