/*
 * Binds a bottom-sheet option-selector layout to typed references to its views. inflate builds the
 * view tree from R.layout.vdo_fragment_bottomsheet_option_selector, and bind looks up twelve child
 * views by ID. If any of those views is absent, bind throws before any binding object exists, so
 * every public field of a constructed binding is non-null. Callers reach the top-level
 * LinearLayout through getRoot and the individual buttons, radio groups and texts through the
 * final fields.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

/**
 * Holds the layout's root plus one field per required child view; the fields are assigned once in
 * the private constructor and never reassigned.
 */
public final class OptionSelectorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageButton closeButton;

  @NonNull
  public final AppCompatButton downloadButton;

  @NonNull
  public final LinearLayout progressLayout;

  @NonNull
  public final RadioGroup audioGroup;

  @NonNull
  public final RadioGroup videoGroup;

  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final AppCompatTextView audioTracksText;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final AppCompatTextView msgText;

  @NonNull
  public final AppCompatTextView titleText;

  @NonNull
  public final AppCompatTextView videoTracksText;

  /**
   * Reachable only through bind, which guarantees that every argument was found in the view tree.
   */
  private OptionSelectorBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageButton closeButton, @NonNull AppCompatButton downloadButton,
      @NonNull LinearLayout progressLayout, @NonNull RadioGroup audioGroup,
      @NonNull RadioGroup videoGroup, @NonNull LinearLayout rootLayout,
      @NonNull ScrollView scrollView, @NonNull AppCompatTextView audioTracksText,
      @NonNull TextView loadingText, @NonNull AppCompatTextView msgText,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView videoTracksText) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.downloadButton = downloadButton;
    this.progressLayout = progressLayout;
    this.audioGroup = audioGroup;
    this.videoGroup = videoGroup;
    this.rootLayout = rootLayout;
    this.scrollView = scrollView;
    this.audioTracksText = audioTracksText;
    this.loadingText = loadingText;
    this.msgText = msgText;
    this.titleText = titleText;
    this.videoTracksText = videoTracksText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OptionSelectorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_option_selector, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return OptionSelectorBinding.bind(root);
  }

  @NonNull
  public static OptionSelectorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the ID that
      // failed.
      id = R.id.btn_close;
      AppCompatImageButton closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.btn_download;
      AppCompatButton downloadButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadButton == null) {
        break missingId;
      }

      id = R.id.llProgress;
      LinearLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.rg_audio;
      RadioGroup audioGroup = ViewBindings.findChildViewById(rootView, id);
      if (audioGroup == null) {
        break missingId;
      }

      id = R.id.rg_video;
      RadioGroup videoGroup = ViewBindings.findChildViewById(rootView, id);
      if (videoGroup == null) {
        break missingId;
      }

      id = R.id.root;
      LinearLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_audio_tracks;
      AppCompatTextView audioTracksText = ViewBindings.findChildViewById(rootView, id);
      if (audioTracksText == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      AppCompatTextView msgText = ViewBindings.findChildViewById(rootView, id);
      if (msgText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_video_tracks;
      AppCompatTextView videoTracksText = ViewBindings.findChildViewById(rootView, id);
      if (videoTracksText == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded.
      return new OptionSelectorBinding((LinearLayout) rootView, closeButton, downloadButton,
          progressLayout, audioGroup, videoGroup, rootLayout, scrollView, audioTracksText,
          loadingText, msgText, titleText, videoTracksText);
    }
    // Turns the numeric ID into its resource name for the message. For example, a missing close
    // button is reported as the full resource name of btn_close.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
