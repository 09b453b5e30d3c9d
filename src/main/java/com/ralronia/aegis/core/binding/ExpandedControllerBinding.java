/*
 * Binds the expanded cast-controller screen into a holder with one public field per view. The
 * screen is a ConstraintLayout with playback buttons, a thumbnail, title and button rows, a Cast
 * seek bar, and time, title and speed labels. Both inflate overloads end in bind: the short one
 * inflates without a parent, while the long one may attach the root to parent first. bind checks
 * seventeen required IDs in order and throws a NullPointerException naming the first one missing,
 * so the holder is built only when the layout matches completely.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;
import com.ralronia.aegis.R;

public final class ExpandedControllerBinding implements ViewBinding {
  /**
   * Layout root, exposed through getRoot; bind requires a ConstraintLayout at the top of the
   * inflated tree.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound from R.id.ivBackWard.
   */
  @NonNull
  public final AppCompatImageButton backwardButton;

  /**
   * Bound from R.id.iv_caption_search.
   */
  @NonNull
  public final AppCompatImageButton captionSearchButton;

  /**
   * Bound from R.id.iv_captions.
   */
  @NonNull
  public final AppCompatImageButton captionsButton;

  /**
   * Bound from R.id.iv_chapters.
   */
  @NonNull
  public final AppCompatImageButton chaptersButton;

  /**
   * Bound from R.id.ivForward.
   */
  @NonNull
  public final AppCompatImageButton forwardButton;

  /**
   * Bound from R.id.iv_mute_unmute.
   */
  @NonNull
  public final AppCompatImageButton muteButton;

  /**
   * Bound from R.id.iv_play_pause.
   */
  @NonNull
  public final AppCompatImageButton playPauseButton;

  /**
   * Bound from R.id.iv_thumbnail; typed AppCompatImageView, unlike the seven AppCompatImageButton
   * fields above.
   */
  @NonNull
  public final AppCompatImageView thumbnailImage;

  /**
   * Bound from R.id.ll_button as a plain LinearLayout.
   */
  @NonNull
  public final LinearLayout buttonLayout;

  /**
   * Bound from R.id.llTitle as a LinearLayoutCompat, which does not extend LinearLayout, so the
   * two layout fields need their exact widget classes in the XML.
   */
  @NonNull
  public final LinearLayoutCompat titleLayout;

  /**
   * Bound from R.id.seek_bar; typed as the Cast framework's CastSeekBar, so the layout must use
   * that widget at this ID.
   */
  @NonNull
  public final CastSeekBar seekBar;

  /**
   * Bound from R.id.tvDeviceName.
   */
  @NonNull
  public final AppCompatTextView deviceNameText;

  /**
   * Bound from R.id.tvSeekTime.
   */
  @NonNull
  public final AppCompatTextView seekTimeText;

  /**
   * Bound from R.id.tv_sub_title.
   */
  @NonNull
  public final AppCompatTextView subTitleText;

  /**
   * Bound from R.id.tv_title.
   */
  @NonNull
  public final AppCompatTextView titleText;

  /**
   * Bound from R.id.tvTotalTime.
   */
  @NonNull
  public final AppCompatTextView totalTimeText;

  /**
   * Bound from R.id.vdo_speed.
   */
  @NonNull
  public final AppCompatTextView speedText;

  /**
   * Private; bind passes all seventeen views positionally, and many share a type, so reordering
   * parameters here or arguments there would compile yet put views in the wrong fields.
   */
  private ExpandedControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton backwardButton,
      @NonNull AppCompatImageButton captionSearchButton,
      @NonNull AppCompatImageButton captionsButton,
      @NonNull AppCompatImageButton chaptersButton,
      @NonNull AppCompatImageButton forwardButton, @NonNull AppCompatImageButton muteButton,
      @NonNull AppCompatImageButton playPauseButton,
      @NonNull AppCompatImageView thumbnailImage, @NonNull LinearLayout buttonLayout,
      @NonNull LinearLayoutCompat titleLayout, @NonNull CastSeekBar seekBar,
      @NonNull AppCompatTextView deviceNameText, @NonNull AppCompatTextView seekTimeText,
      @NonNull AppCompatTextView subTitleText, @NonNull AppCompatTextView titleText,
      @NonNull AppCompatTextView totalTimeText, @NonNull AppCompatTextView speedText) {
    this.rootView = rootView;
    this.backwardButton = backwardButton;
    this.captionSearchButton = captionSearchButton;
    this.captionsButton = captionsButton;
    this.chaptersButton = chaptersButton;
    this.forwardButton = forwardButton;
    this.muteButton = muteButton;
    this.playPauseButton = playPauseButton;
    this.thumbnailImage = thumbnailImage;
    this.buttonLayout = buttonLayout;
    this.titleLayout = titleLayout;
    this.seekBar = seekBar;
    this.deviceNameText = deviceNameText;
    this.seekTimeText = seekTimeText;
    this.subTitleText = subTitleText;
    this.titleText = titleText;
    this.totalTimeText = totalTimeText;
    this.speedText = speedText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Short form with no parent: the root gets no parent-derived layout params and is never
   * attached.
   */
  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false, so the returned view is the layout's own root; attachment to
    // parent, when asked for, is done by hand below before bind runs.
    View root = inflater.inflate(R.layout.vdo_custom_expended_ui_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandedControllerBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block wraps every lookup; any null breaks out with id set to that lookup's ID,
    // skipping the constructor call.
    missingId: {
      id = R.id.ivBackWard;
      AppCompatImageButton backwardButton = ViewBindings.findChildViewById(rootView, id);
      if (backwardButton == null) {
        break missingId;
      }

      id = R.id.iv_caption_search;
      AppCompatImageButton captionSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (captionSearchButton == null) {
        break missingId;
      }

      id = R.id.iv_captions;
      AppCompatImageButton captionsButton = ViewBindings.findChildViewById(rootView, id);
      if (captionsButton == null) {
        break missingId;
      }

      id = R.id.iv_chapters;
      AppCompatImageButton chaptersButton = ViewBindings.findChildViewById(rootView, id);
      if (chaptersButton == null) {
        break missingId;
      }

      id = R.id.ivForward;
      AppCompatImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.iv_mute_unmute;
      AppCompatImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.iv_play_pause;
      AppCompatImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.iv_thumbnail;
      AppCompatImageView thumbnailImage = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailImage == null) {
        break missingId;
      }

      id = R.id.ll_button;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.llTitle;
      LinearLayoutCompat titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      // A view at seek_bar that is a plain SeekBar or another class fails the cast to CastSeekBar
      // with ClassCastException instead of the missing-view message.
      CastSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      AppCompatTextView deviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameText == null) {
        break missingId;
      }

      id = R.id.tvSeekTime;
      AppCompatTextView seekTimeText = ViewBindings.findChildViewById(rootView, id);
      if (seekTimeText == null) {
        break missingId;
      }

      id = R.id.tv_sub_title;
      AppCompatTextView subTitleText = ViewBindings.findChildViewById(rootView, id);
      if (subTitleText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      AppCompatTextView totalTimeText = ViewBindings.findChildViewById(rootView, id);
      if (totalTimeText == null) {
        break missingId;
      }

      id = R.id.vdo_speed;
      AppCompatTextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      // All seventeen views are present here; the root cast throws ClassCastException if the
      // layout's top element is not a ConstraintLayout.
      return new ExpandedControllerBinding((ConstraintLayout) rootView, backwardButton,
          captionSearchButton, captionsButton, chaptersButton, forwardButton, muteButton,
          playPauseButton, thumbnailImage, buttonLayout, titleLayout, seekBar, deviceNameText,
          seekTimeText, subTitleText, titleText, totalTimeText, speedText);
    }
    // For example, if iv_captions is absent, the walk stops after iv_caption_search succeeds, id
    // holds R.id.iv_captions, and the message names that ID; later IDs are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
