/*
 * Shows the rating popup over the game activity and drives what follows from the user's answer. A
 * positive answer submits the rating and switches the same popup to the H5 download stage or to
 * its completed stage. A negative answer submits the rating and, on success, replaces this popup
 * with the games recommendation popup. The close button reports which of the three stages was
 * visible when it was pressed, so the visibility of the stage containers is the state the handlers
 * share.
 */
package com.mivaria.operate.impl.popup;

import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;
import com.mivaria.operate.support.component.progress.CircleProgressController;

import org.json.JSONObject;

class EvaluationPopupWindow extends BasePopupWindow {

    /**
     * The exposure event is reported before inflating, and its event name is passed to the click
     * handlers so every click report uses the same name.
     */
    public static void showEvaluationWindow(EvaluationPopupWindowModel model) {

        final String eventEvaluation =
                DLLRes.getString(Res.string("thee_ope_impl_event_exposure_evaluation"));
        // 上报评价打开埋点
        ImplEventReport.reportExposure(eventEvaluation, null, null);

        final View view = DLLRes.inflate(DLLImplApk.singleton().getProvider().gameActivity(),
                Res.layout("thee_ope_impl_window_evaluation_layout"));
        final PopupWindow popupWindow = createWindow(view);

        // 评分
        TextView tvPoints = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_points"));
        // 内容
        TextView tvContent = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_content"));
        // 好评按钮
        final TextView tvPositive = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_positive"));
        // 否定按钮
        final TextView tvNegative = view.findViewById(Res.id("thee_ope_impl_evaluation_tv_negative"));
        // 加载动画
        final ImageView ivProcess = view.findViewById(Res.id("thee_ope_impl_evaluation_iv_process"));

        // The points text is parsed as HTML, so markup in the model shows as styled text; the
        // other three texts are set as given.
        applyText(tvPoints, Html.fromHtml(model.points()));
        applyText(tvContent, model.content());
        applyText(tvPositive, model.positiveText());
        applyText(tvNegative, model.negativeText());

        final View evaluation = view.findViewById(Res.id("thee_ope_impl_evaluation_container"));

        // view and evaluation are passed so the positive result can swap the evaluation container
        // for a download container inside the same popup rather than opening a new window.
        bindPositiveClick(model, tvPositive, eventEvaluation, view, evaluation, popupWindow);

        bindNegativeClick(model, tvNegative, eventEvaluation, ivProcess, tvPositive, popupWindow);

        bindCloseClick(view, popupWindow);

    }

    public static void bindPositiveClick(final EvaluationPopupWindowModel model, final TextView tvPositive, final String eventEvaluation, final View view, final View evaluation, final PopupWindow popupWindow) {
        tvPositive.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // 好评点击埋点
                ImplEventReport.reportClick(eventEvaluation, tvPositive.getText().toString(), null, null);

                PopupWindowController.submitEvaluation(true, serverResult -> {
                    if (serverResult.success()) {
                        JSONObject data = serverResult.data();
                        // optInt defaults to 0, so a missing or non-numeric flag means no download
                        // offer; the detail object is optional, and when it is absent webUrl stays
                        // empty and expiredTime stays 0.
                        boolean hasAppDownload = data.optInt("has_app_download") == 1;
                        JSONObject appDownloadDetail = data.optJSONObject("app_download_detail");
                        String webUrl = "";
                        long expiredTime = 0;
                        if (appDownloadDetail != null) {
                            webUrl = appDownloadDetail.optString("web_url");
                            expiredTime = appDownloadDetail.optLong("expired_time");
                        }
                        if (hasAppDownload) {
                            // With an offer, the H5 download stage gets the model's H5 settings
                            // plus the URL and expiry sent by the server; without one, the
                            // completed stage is shown directly.
                            H5DownloadContainer.show(model.h5Download(),
                                    webUrl,
                                    expiredTime,
                                    view,
                                    evaluation,
                                    popupWindow);
                        } else {
                            H5DownloadCompletedContainer.show(view, evaluation, popupWindow);
                        }
                    } else {
                        DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
                    }
                });
            }
        });
    }

    public static void bindNegativeClick(final EvaluationPopupWindowModel model, final TextView tvNegative, final String eventEvaluation, final ImageView ivProcess, final TextView tvPositive, final PopupWindow popupWindow) {
        tvNegative.setOnClickListener(new OnPreventMultipleClickListener() {
            @Override
            public void OnPreventMultipleClick(View v) {
                // 否定按钮点击埋点
                ImplEventReport.reportClick(eventEvaluation, tvNegative.getText().toString(), null, null);

                // While the request runs, the spinner plays, the positive button stops taking
                // clicks and the negative text is blanked, so neither answer can be sent twice;
                // the branches below restore all three.
                CircleProgressController.apply(ivProcess, Animation.INFINITE, 1);
                tvPositive.setClickable(false);
                tvNegative.setText("");
                PopupWindowController.submitEvaluation(false, serverResult -> {
                    if (serverResult.success()) {
                        // If the user closed the popup before the answer arrived, the
                        // recommendation request is not made.
                        if (!popupWindow.isShowing()) return;


                        // 弹出游戏推荐
                        PopupWindowController.requestGames(model.gamesRequest(), gamesResult -> {
                            if (gamesResult.success()) {
                                GamesPopupWindow.show(gamesResult.data());
                                // The games popup is shown before this one is dismissed, so on
                                // success the user moves straight to the recommendations; on
                                // failure the server message is toasted and this popup stays open.
                                popupWindow.dismiss();
                            } else {
                                DLLToast.show(gamesResult.message());
                            }
                            tvPositive.setClickable(true);
                            applyText(tvNegative, model.negativeText());
                            CircleProgressController.stop(ivProcess);
                        });
                    } else {
                        DLLToast.show(Res.string("thee_ope_impl_event_popup_window_network_error"));
                        tvPositive.setClickable(true);
                        applyText(tvNegative, model.negativeText());
                        CircleProgressController.stop(ivProcess);
                    }
                });
            }
        });
    }

    public static void bindCloseClick(final View view, final PopupWindow popupWindow) {
        ImageView close = view.findViewById(Res.id("thee_ope_impl_evaluation_iv_close"));
        close.setOnClickListener(v -> {
            popupWindow.dismiss();
            // The popup is dismissed first, but its views still report their visibility, and that
            // decides the event: the download container wins over the completed container, and the
            // evaluation stage is the fallback when neither is visible.
            int h5DownloadVisibility = view.findViewById(Res.id("thee_ope_impl_h5_download_container")).getVisibility();
            int h5DownloadCompletedVisibility = view.findViewById(Res.id("thee_ope_impl_h5_download_completed_container")).getVisibility();

            String eventType;

            if (h5DownloadVisibility == View.VISIBLE) {
                eventType = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download"));
            } else if (h5DownloadCompletedVisibility == View.VISIBLE) {
                eventType = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download_completed"));
            } else {
                eventType = DLLRes.getString(Res.string("thee_ope_impl_event_exposure_evaluation"));
            }
            // 关闭埋点
            ImplEventReport.reportClick(eventType, DLLRes.getString(Res.string("thee_ope_impl_event_close")), null, null);
        });
    }
}
