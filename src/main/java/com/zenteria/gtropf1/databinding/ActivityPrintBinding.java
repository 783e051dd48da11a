/*
 * Gives typed access to the sixteen views of the activity_print layout: two MaterialButtons, a
 * RadioGroup and three RadioButtons, two text inputs with their layouts, a card and an image,
 * three TextViews and a progress indicator. Either inflate overload builds the layout and passes
 * its root to bind. bind looks up all sixteen ids and returns a binding only if every one is
 * present; otherwise it throws before any object is created. Callers use the public final fields,
 * which do not change after construction.
 */
package com.zenteria.gtropf1.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zenteria.gtropf1.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityPrintBinding implements ViewBinding {
    public final MaterialButton connectButton;
    /**
     * The three RadioButton fields and formatRadioGroup are bound independently, and bind does not
     * check that the buttons sit inside that group.
     */
    public final RadioButton formatCircle;
    public final TextView formatLabel;
    public final RadioGroup formatRadioGroup;
    public final RadioButton formatRectangle;
    public final RadioButton formatSquare;
    public final TextInputEditText labelTextInput;
    public final TextInputLayout labelTextLayout;
    public final CardView previewCard;
    public final ImageView previewImage;
    public final MaterialButton printButton;
    public final TextView printerStatus;
    public final CircularProgressIndicator progressIndicator;
    public final TextInputEditText qrContentInput;
    public final TextInputLayout qrContentLayout;
    /**
     * The root is private and reached through getRoot. It is the same object that was passed to
     * bind, cast to ConstraintLayout.
     */
    private final ConstraintLayout rootView;
    public final TextView titleText;

    /**
     * Private, so instances come only from bind, which passes only non-null views; every field is
     * therefore non-null for the life of the binding.
     */
    private ActivityPrintBinding(ConstraintLayout rootView, MaterialButton connectButton, RadioButton formatCircle, TextView formatLabel, RadioGroup formatRadioGroup, RadioButton formatRectangle, RadioButton formatSquare, TextInputEditText labelTextInput, TextInputLayout labelTextLayout, CardView previewCard, ImageView previewImage, MaterialButton printButton, TextView printerStatus, CircularProgressIndicator progressIndicator, TextInputEditText qrContentInput, TextInputLayout qrContentLayout, TextView titleText) {
        this.rootView = rootView;
        this.connectButton = connectButton;
        this.formatCircle = formatCircle;
        this.formatLabel = formatLabel;
        this.formatRadioGroup = formatRadioGroup;
        this.formatRectangle = formatRectangle;
        this.formatSquare = formatSquare;
        this.labelTextInput = labelTextInput;
        this.labelTextLayout = labelTextLayout;
        this.previewCard = previewCard;
        this.previewImage = previewImage;
        this.printButton = printButton;
        this.printerStatus = printerStatus;
        this.progressIndicator = progressIndicator;
        this.qrContentInput = qrContentInput;
        this.qrContentLayout = qrContentLayout;
        this.titleText = titleText;
    }

    public ConstraintLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent and without attaching, so the returned root has no parent and the
     * caller must attach getRoot() itself before it can be shown.
     */
    public static ActivityPrintBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToParent is never forwarded to the inflater, which always receives false. The root is
     * then added with addView only when the flag is true, and a null parent in that case throws a
     * NullPointerException. Passing a parent still lets the inflater derive layout params from it.
     */
    public static ActivityPrintBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_print, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the sixteen ids in alphabetical order of their names, nesting each check inside the
     * previous one so that the first null stops the search. missingId is reassigned just before
     * each lookup, so when control falls out of the nest it names the view that failed. For
     * example, if previewCard is found but previewImage and titleText are both absent, the
     * exception reports previewImage only.
     */
    public static ActivityPrintBinding bind(View rootView) {
        // Holds the id being looked up so a missing view can be named in the exception
        int missingId = R.id.connectButton;
        // Each cast assumes the view under that id has the declared type. A view of another type
        // would raise ClassCastException here rather than the missing-view exception.
        MaterialButton connectButton = (MaterialButton) ViewBindings.findChildViewById(rootView, missingId);
        if (connectButton != null) {
            missingId = R.id.formatCircle;
            RadioButton formatCircle = (RadioButton) ViewBindings.findChildViewById(rootView, missingId);
            if (formatCircle != null) {
                missingId = R.id.formatLabel;
                TextView formatLabel = (TextView) ViewBindings.findChildViewById(rootView, missingId);
                if (formatLabel != null) {
                    missingId = R.id.formatRadioGroup;
                    RadioGroup formatRadioGroup = (RadioGroup) ViewBindings.findChildViewById(rootView, missingId);
                    if (formatRadioGroup != null) {
                        missingId = R.id.formatRectangle;
                        RadioButton formatRectangle = (RadioButton) ViewBindings.findChildViewById(rootView, missingId);
                        if (formatRectangle != null) {
                            missingId = R.id.formatSquare;
                            RadioButton formatSquare = (RadioButton) ViewBindings.findChildViewById(rootView, missingId);
                            if (formatSquare != null) {
                                missingId = R.id.labelTextInput;
                                TextInputEditText labelTextInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, missingId);
                                if (labelTextInput != null) {
                                    missingId = R.id.labelTextLayout;
                                    TextInputLayout labelTextLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, missingId);
                                    if (labelTextLayout != null) {
                                        missingId = R.id.previewCard;
                                        CardView previewCard = (CardView) ViewBindings.findChildViewById(rootView, missingId);
                                        if (previewCard != null) {
                                            missingId = R.id.previewImage;
                                            ImageView previewImage = (ImageView) ViewBindings.findChildViewById(rootView, missingId);
                                            if (previewImage != null) {
                                                missingId = R.id.printButton;
                                                MaterialButton printButton = (MaterialButton) ViewBindings.findChildViewById(rootView, missingId);
                                                if (printButton != null) {
                                                    missingId = R.id.printerStatus;
                                                    TextView printerStatus = (TextView) ViewBindings.findChildViewById(rootView, missingId);
                                                    if (printerStatus != null) {
                                                        missingId = R.id.progressIndicator;
                                                        CircularProgressIndicator progressIndicator = (CircularProgressIndicator) ViewBindings.findChildViewById(rootView, missingId);
                                                        if (progressIndicator != null) {
                                                            missingId = R.id.qrContentInput;
                                                            TextInputEditText qrContentInput = (TextInputEditText) ViewBindings.findChildViewById(rootView, missingId);
                                                            if (qrContentInput != null) {
                                                                missingId = R.id.qrContentLayout;
                                                                TextInputLayout qrContentLayout = (TextInputLayout) ViewBindings.findChildViewById(rootView, missingId);
                                                                if (qrContentLayout != null) {
                                                                    missingId = R.id.titleText;
                                                                    TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, missingId);
                                                                    if (titleText != null) {
                                                                        // Reached only when all sixteen lookups have
                                                                        // succeeded. The root cast fails with
                                                                        // ClassCastException if the layout's top-level view
                                                                        // is not a ConstraintLayout.
                                                                        return new ActivityPrintBinding((ConstraintLayout) rootView, connectButton, formatCircle, formatLabel, formatRadioGroup, formatRectangle, formatSquare, labelTextInput, labelTextLayout, previewCard, previewImage, printButton, printerStatus, progressIndicator, qrContentInput, qrContentLayout, titleText);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName turns the numeric id into its package:type/name form for the message.
        // This line is reached only after some lookup has returned null.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(missingId)));
    }
}
