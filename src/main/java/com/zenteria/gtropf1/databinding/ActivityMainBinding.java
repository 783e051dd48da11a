/*
 * Wraps the views of the activity_main layout in one object, so callers reach them through typed
 * final fields instead of repeated lookups. Control enters through either inflate overload, which
 * builds the layout and hands its root to bind. bind may also be called directly on a root that is
 * already inflated. bind returns a binding only when all six child ids are found and the root is a
 * ConstraintLayout; otherwise it throws before any object is created.
 */
package com.zenteria.gtropf1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenteria.gtropf1.R;
import com.google.android.material.button.MaterialButton;

public final class ActivityMainBinding implements ViewBinding {
    public final TextView errorMessage;
    public final TextView errorTitle;
    public final LinearLayout errorView;
    public final ProgressBar progressBar;
    public final MaterialButton retryButton;
    /**
     * Kept private and exposed only through getRoot, which the ViewBinding interface requires.
     */
    private final ConstraintLayout rootView;
    public final WebView webView;

    private ActivityMainBinding(ConstraintLayout rootView, TextView errorMessage, TextView errorTitle, LinearLayout errorView, ProgressBar progressBar, MaterialButton retryButton, WebView webView) {
        this.rootView = rootView;
        this.errorMessage = errorMessage;
        this.errorTitle = errorTitle;
        this.errorView = errorView;
        this.progressBar = progressBar;
        this.retryButton = retryButton;
        this.webView = webView;
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Passes a null parent, so the root is inflated detached and is not added to any view group.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, and the root is added by hand only when
     * attachToParent is true. In that case parent must be non-null, or addView throws a
     * NullPointerException.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup runs only if the previous view was found, so missingId ends up holding the first
     * absent id in the order errorMessage, errorTitle, errorView, progressBar, retryButton,
     * webView. For example, with both progressBar and webView missing, the message names
     * progressBar.
     */
    public static ActivityMainBinding bind(View rootView) {
        // Holds the id being looked up so a missing view can be named in the exception
        int missingId = R.id.errorMessage;
        TextView errorMessage = (TextView) ViewBindings.findChildViewById(rootView, missingId);
        if (errorMessage != null) {
            missingId = R.id.errorTitle;
            TextView errorTitle = (TextView) ViewBindings.findChildViewById(rootView, missingId);
            if (errorTitle != null) {
                missingId = R.id.errorView;
                LinearLayout errorView = (LinearLayout) ViewBindings.findChildViewById(rootView, missingId);
                if (errorView != null) {
                    missingId = R.id.progressBar;
                    ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, missingId);
                    if (progressBar != null) {
                        missingId = R.id.retryButton;
                        MaterialButton retryButton = (MaterialButton) ViewBindings.findChildViewById(rootView, missingId);
                        if (retryButton != null) {
                            missingId = R.id.webView;
                            WebView webView = (WebView) ViewBindings.findChildViewById(rootView, missingId);
                            if (webView != null) {
                                // The cast throws ClassCastException if the root view is not a
                                // ConstraintLayout.
                                return new ActivityMainBinding((ConstraintLayout) rootView, errorMessage, errorTitle, errorView, progressBar, retryButton, webView);
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
