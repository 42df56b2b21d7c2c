/*
 * Shows a privacy policy page in a WebView inside a closable AlertDialog, loaded either from the
 * bundled asset or from a web address. It also builds text whose marked phrase opens the bundled
 * page when tapped. showLocalPrivacyPolicy and the span's click handler both call
 * showPrivacyPolicy with isLocal true, so the web branch runs only when a caller passes false.
 * Nothing is kept between calls, and each call creates a fresh WebView and dialog.
 */
package demo;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PrivacyPolicyHelper {
    /**
     * 显示本地隐私政策
     */
    public static void showLocalPrivacyPolicy(Context context) {
        showPrivacyPolicy(context, true, null);
    }

    /**
     * 显示隐私政策
     * @param context 上下文
     * @param isLocal 是否使用本地隐私政策
     * @param url 隐私政策URL
     */
    public static void showPrivacyPolicy(Context context, boolean isLocal, String url) {
        WebView webView = new WebView(context);
        
        // Only the web branch turns on JavaScript and DOM storage; the bundled asset loads with
        // default WebView settings.
        if (isLocal) {
            // 加载本地隐私政策
            webView.loadUrl("file:///android_asset/privacy_policy.html");
        } else {
            // 加载在线隐私政策
            webView.getSettings().setJavaScriptEnabled(true);
            // With a WebViewClient set, link clicks and redirects stay inside this WebView instead
            // of opening an external browser.
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setDomStorageEnabled(true);
            
            // url为空时使用默认地址，缺少协议时补全为https
            if (TextUtils.isEmpty(url)) {
                url = "https://www.policy-host.example/lblmwsx_policy.html";
            } else if (!url.startsWith("http")) {
                url = "https://" + url; // 确保URL是完整的
            }
            
            webView.loadUrl(url);
        }

        // 创建对话框
        new AlertDialog.Builder(context)
                .setView(webView)
                .setPositiveButton("关闭", null)
                .create()
                .show();
    }
    
    /**
     * 创建可点击的文本
     */
    public static SpannableString createClickableText(final Context context, String text, String clickText) {
        SpannableString spannableString = new SpannableString(text);
        // Only the first occurrence of clickText gets the span. clickText must appear in text,
        // because indexOf returns -1 otherwise and setSpan rejects a negative start. For text
        // "Read the policy" and clickText "policy", start is 9 and end is 15.
        int startIndex = text.indexOf(clickText);
        int endIndex = startIndex + clickText.length();

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // 显示本地隐私政策页面
                showLocalPrivacyPolicy(context);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // super applies the default link color and underline, and the next two lines then
                // force blue whatever the theme.
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE); // 设置文字颜色为蓝色
                ds.setUnderlineText(true); // 设置下划线
            }
        };

        // EXCLUSIVE_EXCLUSIVE keeps the span from spreading over characters inserted at either of
        // its edges.
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }
}
