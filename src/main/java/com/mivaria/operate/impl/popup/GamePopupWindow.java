/*
 * Shows one game's download popup and walks it through the download, install and market-open
 * states. The text of the status TextView serves as the state: the download callbacks, the resume
 * listener and the close button write it or compare it with resource strings, and the click
 * handlers pick their action from it. The download starts as soon as the popup is built, and a
 * one-slot array holds the current stay dialog so the finish callback can close it. An install
 * receiver held in a static field, registered only when none is held, and a lifecycle callback are
 * added when the popup opens and removed when it is dismissed.
 */
package com.mivaria.operate.impl.popup;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.popup.GamesPopupWindowModel.GameInfo;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.compat.ReceiverCompat;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.component.progress.CircleProgressController;
import com.mivaria.operate.support.download.UrlProjection;
import com.mivaria.operate.support.download.WebkitDownloader;
import com.mivaria.operate.support.network.NetworkImageLoader;
import com.mivaria.operate.support.network.NetworkImageView;

class GamePopupWindow extends BasePopupWindow {

  /**
   * Shared by all popups: it is created and registered only while null, and unregistered and
   * cleared by the dismiss listener, so at most one is registered at a time and it keeps the id
   * and name of the game whose popup created it.
   */
  public static InstallReceiver installReceiver;

  public static void showGameDetail(final GameInfo gameInfo) {

    // The projection is looked up by download URL and game id; the exposure report carries whether
    // that download has already succeeded.
    final UrlProjection projection = WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id());

    ImplEventReport.reportExposure(DLLRes.getString(Res.string("thee_ope_impl_event_exposure_game")),
        DownloadHandler.isDownloaded(projection),
        gameInfo.id());

    // 用数组持有弹窗，供匿名类中赋值与关闭
    final DownloadStayDialog[] dialogs = new DownloadStayDialog[]{null};

    final Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
    final View view = DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_native_download_detail_layout"));

    final PopupWindow popupWindow = createWindow(view);

    ImageView ivPcb = view.findViewById(Res.id("thee_ope_impl_download_detail_iv_pcb"));

    // The spinner runs until the first progress or finish callback stops and hides it.
    CircleProgressController.apply(ivPcb, Animation.INFINITE, 1);

    NetworkImageView niv = view.findViewById(Res.id("thee_ope_impl_download_detail_niv"));

    NetworkImageLoader.newInstance(3)
        .url(gameInfo.iconUrl())
        .extraHeaders("referer", "https://sdk.gamehub.example")
        .errorImageResId(Res.drawable("thee_ope_impl_window_image_error_bg"))
        .defaultImageResId(Res.drawable("thee_ope_impl_net_ic_non_default"))
        // 圆角
        .transformer(data -> {
          // 设置图标圆角
          Bitmap bitmap = data.getBitmap();
          // Each loaded bitmap is wrapped in a rounded drawable with a 16 dp corner radius
          // converted to pixels, and anti-aliasing and dithering smooth the curved edges.
          RoundedBitmapDrawable roundedIcon = RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);
          roundedIcon.setCornerRadius(DLLRes.dip2px(16F));
          roundedIcon.setAntiAlias(true);
          roundedIcon.setDither(true);
          return roundedIcon;
        })
        .into(niv);

    final TextView tvStatus = view.findViewById(Res.id("thee_ope_impl_download_detail_tv_status"));

    bindCloseButton(view, tvStatus, dialogs, popupWindow, projection, gameInfo);

    final TextView tvName = view.findViewById(Res.id("thee_ope_impl_download_detail_tv_name"));
    final TextView tvLabel = view.findViewById(Res.id("thee_ope_impl_download_detail_tv_label"));

    applyText(tvName, gameInfo.name());
    applyText(tvLabel, gameInfo.label());

    // bindDownloadButton starts the download at once, so opening the popup begins downloading
    // without a click.
    bindDownloadButton(tvStatus, ivPcb, projection, dialogs, gameInfo);

    // 监听应用程序回到前台
    final ActivityLifecycle activityLifecycle = new ActivityLifecycle() {
      @Override
      public void onActivityResumed(Activity activity) {
        // On every resume of any activity in the app the status is refreshed in priority order: a
        // market app answering the route action wins over a finished download, and the plain
        // download label is set only when the text does not already show progress, so a running
        // download keeps its percentage.
        if (DownloadHandler.hasVendingApp()) {
          applyText(tvStatus, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_complete")));
        } else if (DownloadHandler.isDownloaded(projection)) {
          applyText(tvStatus, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")));
        } else if (!DownloadHandler.isDownloaded(projection) && !tvStatus.getText().toString().startsWith(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_progress")))) {
          applyText(tvStatus, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download")));
        }
      }
    };
    activity.getApplication().registerActivityLifecycleCallbacks(activityLifecycle);

    // Listens for package-added broadcasts; the package scheme is needed because those broadcasts
    // carry a package: data URI, and a filter without a scheme would not match them.
    if (installReceiver == null) {
      IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
      filter.addDataScheme("package");
      installReceiver = new InstallReceiver(true, gameInfo.id(), gameInfo.name());
      ReceiverCompat.registerReceiver(installReceiver, filter);
    }

    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // Both registrations last only as long as the popup, and the static receiver is cleared
        // here so the next popup can register its own.
        activity.getApplication().unregisterActivityLifecycleCallbacks(activityLifecycle);
        if (installReceiver != null) {
          activity.getApplication().unregisterReceiver(installReceiver);
          installReceiver = null;
        }
      }
    });

  }

  public static void bindDownloadButton(TextView tvStatus, ImageView ivPcb, UrlProjection projection, DownloadStayDialog[] dialogs, GameInfo gameInfo) {

    final DownloadProgress downloadProgress = new DownloadProgress() {
      // 小于 100 %
      @Override
      public void onProgress(int progress, String writeInfo) {
        // The label becomes the progress text plus N%, and the percentage is forced to 100 when
        // the size text reports written equal to total: progress 99 with "30M / 30M" shows 100%.
        // The first progress event also stops and hides the spinner.
        applyText(tvStatus, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_progress")) + " " + (DownloadHandler.isSizeComplete(writeInfo) ? 100 : progress) + "%");
        CircleProgressController.stop(ivPcb);
        ivPcb.setVisibility(View.GONE);
      }

      // 下载结束
      @Override
      public void onFinish(int progress, String message) {
        super.onFinish(progress, message);
        // Success is judged by the projection status, not by the progress argument: on success the
        // install label is set, the installer is launched, any open stay dialog is closed and a
        // success result is reported.
        if (DownloadHandler.isDownloaded(projection)) {
          applyText(tvStatus, DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")));
          CircleProgressController.stop(ivPcb);
          ivPcb.setVisibility(View.GONE);
          DLLToast.show(Res.string("thee_ope_impl_vending_app_download_detail_complete_toast"));
          DownloadHandler.installApk(projection);
          if (dialogs[0] != null) dialogs[0].dismiss();
          ImplEventReport.reportDownloadResult(true, gameInfo.id(), gameInfo.name());
        } else {
          // On failure the retry label and the toast depend on the network: with no network, the
          // network-retry label and the I/O toast; otherwise the download-retry label and the
          // callback's message.
          applyText(tvStatus, Device.noAvailableNetwork() ?
              DLLRes.getString(Res.string("thee_ope_impl_net_work_error_retry")) :
              DLLRes.getString(Res.string("thee_ope_impl_download_error_retry")));
          CircleProgressController.stop(ivPcb);
          ivPcb.setVisibility(View.GONE);
          if (Device.noAvailableNetwork())
            DLLToast.show(Res.string("thee_ope_impl_download_error_io"));
          else
            DLLToast.show(message);
        }
      }
    };

    DownloadHandler.startDownload(projection, downloadProgress);

    // The action depends on the status text: a finished download installs; the two retry labels
    // and the plain download label restart the download; the market-complete label opens the game
    // detail page in the market; any other text, such as a progress percentage, does nothing.
    tvStatus.setOnClickListener(new OnPreventMultipleClickListener() {
      @Override
      public void OnPreventMultipleClick(View v) {
        // 安装
        if (DownloadHandler.isDownloaded(projection)) {
          DownloadHandler.installApk(projection);
          reportGameClick(tvStatus.getText().toString(), gameInfo);
        }
        else if (!tvStatus.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_download_error_retry"))) &&
            !tvStatus.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_net_work_error_retry"))) &&
            !tvStatus.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download")))) {
          // 打开市场
          if (tvStatus.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_complete")))) {
            DownloadHandler.openGameDetail(gameInfo);
            reportGameClick(tvStatus.getText().toString(), gameInfo);
          }
        }
        // 开始下载或重新下载
        else {
          // The same progress callback is reused, so a restart updates this status view and can
          // close the stay dialog on finish just as the first start does.
          DownloadHandler.startDownload(projection, downloadProgress);
          reportGameClick(tvStatus.getText().toString(), gameInfo);
        }
      }
    });
  }

  public static void bindCloseButton(View view, final TextView tvStatus, DownloadStayDialog[] dialogs, PopupWindow popupWindow, UrlProjection projection, GameInfo gameInfo) {
    View ivClose = view.findViewById(Res.id("thee_ope_impl_download_detail_iv_close"));
    ivClose.setOnClickListener(new OnPreventMultipleClickListener() {
      @Override
      public void OnPreventMultipleClick(View v) {
        // 关闭界面上报
        ImplEventReport.reportClick(DLLRes.getString(Res.string("thee_ope_impl_event_exposure_game")),
            DLLRes.getString(Res.string("thee_ope_impl_event_close")),
            DownloadHandler.isDownloaded(WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id())),
            gameInfo.id());
        // 下载中被停留
        if (tvStatus.getText().toString().startsWith(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_detail_progress")))) {
          showDownloadStay(dialogs, gameInfo, projection, popupWindow);
        }
        // 安装中被停留
        else if (tvStatus.getText().toString().equals(DLLRes.getString(Res.string("thee_ope_impl_vending_app_download_install")))) {
          showInstallStay(dialogs, gameInfo, projection, popupWindow);
        } else {
          // In any state other than downloading or waiting to install, the close button cancels
          // the market download and closes the popup at once.
          DownloadHandler.cancelVendingDownload();
          popupWindow.dismiss();
        }
      }
    });
  }

  public static void showInstallStay(final DownloadStayDialog[] dialogs, GameInfo gameInfo, UrlProjection projection, PopupWindow popupWindow) {
    buildInstallStayDialog(dialogs, gameInfo, projection, popupWindow);
  }

  public static void showDownloadStay(final DownloadStayDialog[] dialogs, GameInfo gameInfo, UrlProjection projection, PopupWindow popupWindow) {
    buildDownloadStayDialog(dialogs, gameInfo, projection, popupWindow);
  }

  public static void buildDownloadStayDialog(final DownloadStayDialog[] dialogs, final GameInfo gameInfo, final UrlProjection projection, final PopupWindow popupWindow) {
    final String eventExposureDownStay = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_download_stay"));
    ImplEventReport.reportExposure(eventExposureDownStay,
        DownloadHandler.isDownloaded(projection),
        gameInfo.id());
    // The dialog is stored in the shared slot so that onFinish can close it if the download
    // completes while it is showing; each new stay dialog replaces the previous entry.
    dialogs[0] = new DownloadStayDialog() {
      @Override
      public void initViews() {
        super.initViews();
        final TextView tvDownloadStayPositive = findViewById(Res.id("thee_ope_impl_vending_download_stay_positive"));
        final TextView tvDownloadStayNegative = findViewById(Res.id("thee_ope_impl_vending_download_stay_negative"));

        tvDownloadStayPositive.setOnClickListener(new OnPreventMultipleClickListener() {
          @Override
          public void OnPreventMultipleClick(View v) {
            // Waiting only closes the dialog; the download and the popup keep running.
            dialogs[0].dismiss();
            // 等待埋点
            ImplEventReport.reportClick(eventExposureDownStay,
                tvDownloadStayPositive.getText().toString(),
                DownloadHandler.isDownloaded(WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id())),
                gameInfo.id());
          }
        });

        tvDownloadStayNegative.setOnClickListener(new OnPreventMultipleClickListener() {
          @Override
          public void OnPreventMultipleClick(View v) {
            // Leaving cancels the download, then closes the popup, whose dismiss listener removes
            // the receiver and the lifecycle callback, and then the dialog.
            DownloadHandler.cancelVendingDownload();
            popupWindow.dismiss();
            dialogs[0].dismiss();
            // 关闭埋点
            ImplEventReport.reportClick(eventExposureDownStay,
                tvDownloadStayNegative.getText().toString(),
                DownloadHandler.isDownloaded(WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id())),
                gameInfo.id());
          }
        });
      }
    };
    dialogs[0].show();
  }

  public static void buildInstallStayDialog(final DownloadStayDialog[] dialogs, final GameInfo gameInfo, final UrlProjection projection, final PopupWindow popupWindow) {
    final String eventExposureInstStay = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_install_stay"));
    ImplEventReport.reportExposure(eventExposureInstStay,
        DownloadHandler.isDownloaded(projection),
        gameInfo.id());
    // Reuses the download stay dialog and replaces its title, content and button texts with the
    // install-stay strings in initViews.
    dialogs[0] = new DownloadStayDialog() {
      @Override
      public void initViews() {
        super.initViews();
        TextView tvDownloadStayTitle = findViewById(Res.id("thee_ope_impl_vending_download_stay_title"));

        TextView tvDownloadStayContent = findViewById(Res.id("thee_ope_impl_vending_download_stay_content"));

        final TextView tvDownloadStayPositive = findViewById(Res.id("thee_ope_impl_vending_download_stay_positive"));
        final TextView tvDownloadStayNegative = findViewById(Res.id("thee_ope_impl_vending_download_stay_negative"));

        tvDownloadStayTitle.setText(Res.string("thee_ope_impl_vending_app_install_stay_title"));
        tvDownloadStayContent.setText(Res.string("thee_ope_impl_vending_app_install_stay_content"));
        tvDownloadStayPositive.setText(Res.string("thee_ope_impl_vending_app_install_stay_positive_text"));
        tvDownloadStayNegative.setText(Res.string("thee_ope_impl_vending_app_install_stay_negative_text"));

        tvDownloadStayPositive.setOnClickListener(new OnPreventMultipleClickListener() {
          @Override
          public void OnPreventMultipleClick(View v) {
            // installApk shows an error toast instead of installing if the file is missing or the
            // installer cannot start; the dialog closes either way.
            DownloadHandler.installApk(projection);
            dialogs[0].dismiss();
            // 等待埋点
            ImplEventReport.reportClick(eventExposureInstStay,
                tvDownloadStayPositive.getText().toString(),
                DownloadHandler.isDownloaded(WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id())),
                gameInfo.id());
          }
        });

        tvDownloadStayNegative.setOnClickListener(new OnPreventMultipleClickListener() {
          @Override
          public void OnPreventMultipleClick(View v) {
            DownloadHandler.cancelVendingDownload();
            popupWindow.dismiss();
            dialogs[0].dismiss();
            // 关闭埋点
            ImplEventReport.reportClick(eventExposureInstStay,
                tvDownloadStayNegative.getText().toString(),
                DownloadHandler.isDownloaded(WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id())),
                gameInfo.id());
          }
        });

      }
    };
    dialogs[0].show();
  }

  // 游戏点击上报
  public static void reportGameClick(String text, GameInfo gameInfo) {
    reportGameEvent(text, gameInfo);
  }

  // 游戏点击上报
  public static void reportGameEvent(String text, GameInfo gameInfo) {
    // Every click in the game popup is reported under the game exposure event name, with the
    // clicked text as the element and the game id attached.
    final String eventExposureGame = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_game"));
    ImplEventReport.reportClick(eventExposureGame,
        text,
        DownloadHandler.isDownloaded(WebkitDownloader.getProjection(gameInfo.downloadUrl(), gameInfo.id())),
        gameInfo.id());
  }
}
