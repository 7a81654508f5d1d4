/*
 * Runs the first-launch privacy consent flow: it reads a stored agreement flag, shows a long
 * consent dialog and, on refusal, a shorter second-chance dialog, and persists agreement off the
 * main thread. checkNeedPrivacy must run first, since it loads the preferences into prefs and sets
 * the static needPrivacyDialog flag, and saveAgreement writes nothing unless both are in place.
 * Agreeing in either dialog dismisses it, runs the agree callback and then queues the write; the
 * disagree callback fires only from the second dialog. Background work for both the save and
 * fetchConfig goes through one executor per instance.
 */
package com.baidu.khala.privacy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.khala.SplashActivity;
import com.baidu.xiuxiu.R;

import app.runtime.core.context.holder.AppContextHolder;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PrivacyManager {
    public static final Companion Companion = new Companion(null);
    /**
     * Static, so every instance shares it and Companion can reach it; true means the last
     * checkNeedPrivacy call found no stored agreement, or the setter turned it on.
     */
    private static boolean needPrivacyDialog;
    /**
     * Stays null until checkNeedPrivacy runs; the save task reads it when it executes, not when it
     * is queued.
     */
    private SharedPreferences prefs;
    private final Executor executor;

    /**
     * Appends the three bracketed policy titles, each wrapped in its own LinkSpan with its page
     * URL, separated by "、". Starting at builder length L, the first span covers L to L+10 (ten
     * characters, brackets included), the separator sits at L+10, the second span covers L+11 to
     * L+21, and the third covers L+22 to L+34.
     */
    private final void appendPolicyLinks(SpannableStringBuilder spannableStringBuilder) {
        int start = spannableStringBuilder.length();
        spannableStringBuilder.append("《咻咻星球服务协议》");
        // Exclusive at both ends, so the "、" appended next does not join the link span.
        spannableStringBuilder.setSpan(new SplashActivity.LinkSpan("咻咻星球服务协议", "http://gamecenter.example/static/game/agree.html"), start, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("、");
        int start2 = spannableStringBuilder.length();
        spannableStringBuilder.append("《咻咻星球隐私政策》");
        spannableStringBuilder.setSpan(new SplashActivity.LinkSpan("咻咻星球隐私政策", "https://gamecenter.example/static/game/privacy.html"), start2, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.append("、");
        int start3 = spannableStringBuilder.length();
        spannableStringBuilder.append("《儿童个人信息保护声明》");
        spannableStringBuilder.setSpan(new SplashActivity.LinkSpan("儿童个人信息保护声明", "http://gamecenter.example/static/game/child-declaration.html"), start3, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Second-chance dialog shown after the first refusal; it reuses the same layout, replaces the
     * title and the disagree label, and shows only a short summary with the three policy links.
     */
    private final void showSimpleDialog(Activity activity, Function0<Unit> onPrivacyAgree, Function0<Unit> onPrivacyDisagree) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.privacy_dialog_layout, null);
        Dialog dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextView) dialogView.findViewById(R.id.privacy_dialog_agree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Dismiss, then hand control to the caller, then queue the save, so the stored
                // flag is written only after onPrivacyAgree has returned.
                dialog.dismiss();
                onPrivacyAgree.invoke();
                saveAgreement();
            }
        });
        ((TextView) dialogView.findViewById(R.id.privacy_dialog_disagree)).setOnClickListener(new DisagreeClickListener(dialog, onPrivacyDisagree));
        TextView titleView = (TextView) dialogView.findViewById(R.id.privacy_dialog_title);
        titleView.setText("需要同意本隐私权政策才能继续使用咻咻星球");
        titleView.setGravity(Gravity.LEFT);
        ((TextView) dialogView.findViewById(R.id.privacy_dialog_disagree)).setText("仍不同意");
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append("欢迎使用咻咻星球");
        spannableStringBuilder.append("当您同意");
        appendPolicyLinks(spannableStringBuilder);
        spannableStringBuilder.append("时，我们才能为您提供产品和服务。我们会保护您的个人信息安全。");
        TextView contentView = (TextView) dialogView.findViewById(R.id.privacy_dialog_content);
        contentView.setText(spannableStringBuilder);
        contentView.setVerticalScrollBarEnabled(false);
        // LinkMovementMethod routes taps on the text to its clickable spans, so the policy titles
        // respond to taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        // Not cancelable, so back presses and outside taps do not close it, and the user has to
        // pick one of the two buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Persists agreement only when the static flag says a dialog was needed; the write runs on the
     * executor and uses apply, which updates memory at once and writes to disk in the background.
     */
    private final void saveAgreement() {
        if (needPrivacyDialog) {
            Runnable saveTask = new Runnable() {
                @Override
                public final void run() {
                    // If checkNeedPrivacy never ran, prefs is null, the editor stays null and the
                    // task does nothing.
                    SharedPreferences preferences = prefs;
                    SharedPreferences.Editor editor;
                    if (preferences != null) {
                        editor = preferences.edit();
                    } else {
                        editor = null;
                    }
                    if (editor != null) {
                        editor.putBoolean("KEY_IS_AGREE_PRIVACY", true);
                    }
                    if (editor != null) {
                        editor.apply();
                    }
                }
            };
            this.executor.execute(saveTask);
        }
    }

    /**
     * Loads the "main" preferences into prefs and returns true when KEY_IS_AGREE_PRIVACY is
     * missing or false, as on a fresh install. The result also overwrites the static flag, so
     * later saveAgreement calls follow it.
     */
    public final boolean checkNeedPrivacy() {
        boolean needDialog = false;
        this.prefs = AppContextHolder.getAppContext().getSharedPreferences("main", Context.MODE_PRIVATE);
        SharedPreferences sharedPreferences = this.prefs;
        if (sharedPreferences != null && !sharedPreferences.getBoolean("KEY_IS_AGREE_PRIVACY", false)) {
            needDialog = true;
        }
        needPrivacyDialog = needDialog;
        return needDialog;
    }

    /**
     * Reads and decodes the config off the calling thread; the callback runs on an executor
     * thread, so a caller that touches views must move that work back to the main thread.
     */
    public final void fetchConfig(Function1<? super String, Unit> callback) {
        this.executor.execute(new FetchConfigTask(callback));
    }

    /**
     * First consent dialog with the full policy summary. Agreeing works as in the second dialog,
     * but disagreeing here only swaps this dialog for showSimpleDialog and passes both callbacks
     * on, so onPrivacyDisagree is not called yet.
     */
    public final void showPrivacyDialog(Activity activity, Function0<Unit> onPrivacyAgree, Function0<Unit> onPrivacyDisagree) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.privacy_dialog_layout, null);
        Dialog dialog = new Dialog(activity, R.style.DialogStyle);
        dialog.addContentView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextView) dialogView.findViewById(R.id.privacy_dialog_agree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                dialog.dismiss();
                onPrivacyAgree.invoke();
                saveAgreement();
            }
        });
        ((TextView) dialogView.findViewById(R.id.privacy_dialog_disagree)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Dismissed before the second dialog is built, so the two are never shown
                // together.
                dialog.dismiss();
                showSimpleDialog(activity, onPrivacyAgree, onPrivacyDisagree);
            }
        });
        // StringsKt.appendln appends a line separator after the paragraph
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        StringsKt.appendln(spannableStringBuilder.append("欢迎使用咻咻星球！"));
        spannableStringBuilder.append("我们非常重视您的隐私保护和个人信息安全。在您使用咻咻星球服务前，请认真阅读");
        appendPolicyLinks(spannableStringBuilder);
        spannableStringBuilder.append("全部条款，以便您更好了解用户权限及隐私保护，您同意并接受全部条款后再使用我们的服务。请您特别关注我们免除自身责任的条款、限制您权利的条款及争议解决方式，司法管辖等内容。");
        // The previous append has no line break, so this text continues the same paragraph, and
        // appendln then closes it.
        StringsKt.appendln(spannableStringBuilder.append("咻咻星球是一款由示例网络服务公司（联系地址：示例市示例区示例路1号。以下简称“我们”或“示例公司”）提供的包含浏览、下载、更新开发者上传的游戏产品，获取游戏攻略、资讯，游戏内容互动，游戏相关贴子发布等功能的应用软件。我们将在以下概况说明咻咻星球提供的业务功能及其所需的个人信息，我们会如何使用、保存、共享、存储和保护您的个人信息以及您可以如何管理您的个人信息。"));
        // Numbered headings put a tab between the number and the title, and the bullet items below
        // use a dot and a tab the same way.
        StringsKt.appendln(spannableStringBuilder.append("1\t业务功能及处理的个人信息"));
        StringsKt.appendln(spannableStringBuilder.append("为向您提供下述服务，我们需要收集、使用、共享和存储您的个人信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您使用浏览功能时，根据法律法规的规定，我们的服务器会依法自动记录您的活动信息，包括：您的浏览记录以及其他操作行为记录。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您选择注册、登录示例帐号时，可以通过手机号码注册。为满足实名制的要求，在您下载使用开发者游戏时，您需提供您的真实姓名、身份证号完成帐号实名认证。您还可以自愿提供并完善您的其他个人信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t为维护基本功能的正常运行，我们会收集您的设备属性信息、设备连接信息、设备状态信息、设备环境、操作日志以及您的日志信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您使用交易功能时，我们将获取您的交易编号、购买的商品或服务信息、交易金额、支付方式、交易完成状态等信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您选择发布时，我们会收集您发布的文字、图片、音视频。您可能需要开启设备系统的摄像头、相册权限使用这一功能。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您选择使用收藏功能时，我们会收集您的收藏信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您选择参加运营活动时，我们会在您参加运营活动时收集您的身份信息、联系方式、交易帐号类信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您选择使用客服服务时，我们需要使用您的账号信息、身份信息等进行必要的核验、记录您的通话记录和您提供的有关争议解决的信息。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t您使用消息通知功能时，我们会通过您的联系方式向您发送消息通知，如您不愿接受这些信息，可以通过手机短信中提供的退订方式进行退订，也可以直接与我们联系进行退订。"));
        StringsKt.appendln(spannableStringBuilder.append("·\t我们还可能使用您的信息用于保证服务安全、优化和改善服务的目的，通过信息的汇聚融合开展个性化推荐。"));
        StringsKt.appendln(spannableStringBuilder.append("您可以根据您使用的功能或关心的内容在隐私政策1.我们收集的信息及相应的使用目的中查看具体的个人信息收集情况以及权限使用情况。"));
        StringsKt.appendln(spannableStringBuilder.append("2\t个人信息共享"));
        StringsKt.appendln(spannableStringBuilder.append("我们的一些服务将由授权合作伙伴提供，我们可能会与合作伙伴共享您的某些个人信息，以提供更好的客户服务和用户体验。我们仅为实现本隐私政策中声明的目的，出于合法、正当、必要、特定、明确的目的共享您的个人信息，并且只会共享提供服务所必要的个人信息。除另行获得您的授权或法律法规另有要求，我们的合作伙伴无权将共享的个人信息用于任何其他用途。目前，我们会根据您使用的功能或服务，例如：消息推送、帐号登录等向第三方提供设备信息等相关信息。示例App中插入的第三方SDK也可能在您使用某些功能或服务时收集您的个人信息。关于个人信息的对外提供情况，请查看隐私政策3.我们如何共享、转让、公开披露您的个人信息。"));
        StringsKt.appendln(spannableStringBuilder.append("3\t个人信息存储"));
        StringsKt.appendln(spannableStringBuilder.append("我们将在提供服务所需的期限内保存您的个人信息，但在法律法规另有规定、您同意留存更长期限、为实现争议解决的目的或者删除个人信息在技术上难以实现的情况下，在保存期限到期后，依法、依约合理延长保存期限。"));
        StringsKt.appendln(spannableStringBuilder.append("4\t个人信息安全保护"));
        StringsKt.appendln(spannableStringBuilder.append("为保护您的个人信息，我们采取了多种技术措施和组织管理措施。尽管如此，互联网并非绝对安全的环境，在不幸发生安全事件时，我们将根据法律、行政法规的规定报告监管部门或者受影响的个人。您可以在隐私政策4我们如何保存及保护您的个人信息中了解我们采取的具体措施。"));
        StringsKt.appendln(spannableStringBuilder.append("5\t您的权利"));
        StringsKt.appendln(spannableStringBuilder.append("您可以根据相关法律、行政法规的规定查阅、更正、删除您的个人信息。您也可以撤回同意、注销账号、提前获知产品和服务停止运营的情况、就个人信息处理情况获得解释、控制个性化的内容。您可以根据隐私政策5.您的权利部分的指引行使前述权利，我们将根据法律法规的规定在15个工作内作出答复，如果您不满意，还可以向【咻咻星球-我的-设置-我的客服】或其他外部机构投诉。"));
        StringsKt.appendln(spannableStringBuilder.append("6\t儿童个人信息保护"));
        StringsKt.appendln(spannableStringBuilder.append("我们仅会在征得儿童父母或其他监护人同意的前提下收集儿童的个人信息，如您是未满14周岁的儿童，在使用咻咻星球前，应请您的父母或其他监护人仔细阅读，或在您的父母或其他监护人的监护、指导下共同仔细阅读本隐私政策以及《儿童个人信息保护声明》，并在征得您的父母或其他监护人同意的前提下使用我们的产品和服务或向我们提供信息"));
        StringsKt.appendln(spannableStringBuilder.append("本隐私政策摘要已向您告知咻咻星球基本的个人信息处理情况。尽管如此，为了保障您的权益，帮助您了解更多功能需要收集和使用的您的个人信息，我们十分建议您阅读隐私政策的全文以全面了解您的个人信息将如何被收集和使用以及您如何行使您的权利。如果您有任何疑问，请及时与我们取得联系。"));
        TextView contentView = (TextView) dialogView.findViewById(R.id.privacy_dialog_content);
        contentView.setText(spannableStringBuilder);
        // LinkMovementMethod, set last, is the one in effect; it extends ScrollingMovementMethod,
        // so the long text still scrolls while the policy links take taps.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Static accessors for needPrivacyDialog, letting other code read or override the flag that
     * gates saveAgreement without an instance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final boolean getNeedPrivacy() {
            return PrivacyManager.needPrivacyDialog;
        }

        public final void setNeedPrivacy(boolean needPrivacy) {
            PrivacyManager.needPrivacyDialog = needPrivacy;
        }

        /**
         * Delegates to the private constructor and ignores the marker; the Companion field above
         * builds the single instance through it, passing null.
         */
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }
    }

    /**
     * Each instance gets its own cached pool, shared by fetchConfig and saveAgreement, which
     * creates threads on demand and reuses idle ones. With no %d in the format, Guava names every
     * thread plainly "splash".
     */
    public PrivacyManager() {
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        threadFactoryBuilder.setNameFormat("splash");
        threadFactoryBuilder.setPriority(Thread.NORM_PRIORITY);
        this.executor = Executors.newCachedThreadPool(threadFactoryBuilder.build());
    }
}
