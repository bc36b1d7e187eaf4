/*
 * Lets a WebView show fullscreen content and answer page permission requests. onShowCustomView
 * wraps the supplied view in a black container over the window's decor view and keeps the
 * callback. onHideCustomView removes the container and notifies that callback. isCustomViewShowing
 * reports the flag they share. Permission requests are put to the user in a dialog.
 */
package app.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

@SuppressLint("NewApi")
public class FullScreenChromeClient extends WebChromeClient {

  private Activity activity;
  private FrameLayout customViewContainer;
  private CustomViewCallback customViewCallback;
  /**
   * Set in onShowCustomView and cleared in onHideCustomView.
   */
  private boolean customViewShowing = false;

  public FullScreenChromeClient(Activity activity) {
    this.activity = activity;
  }

  public boolean isCustomViewShowing() {
    return customViewShowing;
  }

  @Override
  public View getVideoLoadingProgressView() {
    // Shown while fullscreen video is loading.
    return new ProgressBar(activity);
  }

  @Override
  public void onHideCustomView() {
    // A null callback means nothing is shown, so a repeated hide call does nothing.
    if (customViewCallback != null) {
      customViewShowing = false;
      ((ViewGroup) activity.getWindow().getDecorView()).removeView(customViewContainer);
      customViewContainer = null;
      // The WebView is notified only after the container has been removed from the window.
      customViewCallback.onCustomViewHidden();
      customViewCallback = null;
    }
  }

  @Override
  public void onPermissionRequest(final PermissionRequest request) {
    // PermissionRequest exists only from Lollipop onward; on older versions this method does
    // nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // A finishing activity cannot show a dialog, so the request is denied at once rather than
      // left unanswered.
      if (activity.isFinishing()) {
        request.deny();
        return;
      }
      new AlertDialog.Builder(activity)
          .setMessage(String.valueOf(request.getOrigin()) + " requests access to: "
              + TextUtils.join(", ", request.getResources()))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Grants every resource the page asked for; no partial grant is offered.
              request.grant(request.getResources());
            }
          })
          .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              request.deny();
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              // Cancelling the dialog, for example with Back, also denies, so every way out of the
              // dialog answers the request.
              request.deny();
            }
          })
          .show();
    }
  }

  @Override
  public void onShowCustomView(View view, CustomViewCallback callback) {
    customViewShowing = true;
    customViewContainer = new FrameLayout(activity.getBaseContext());
    customViewContainer.setBackgroundColor(Color.BLACK);
    customViewContainer.addView(view, LayoutParams.MATCH_PARENT);
    ((ViewGroup) activity.getWindow().getDecorView()).addView(customViewContainer, LayoutParams.MATCH_PARENT);
    this.customViewCallback = callback;
  }
}
