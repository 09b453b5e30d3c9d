/*
 * Binds the clear-storage bottom sheet into one holder with a field per view. The sheet is a
 * LinearLayout holding close and delete icons, a statistics block and many labels for counts and
 * sizes. inflate builds the tree from its layout, optionally attaches it to parent, and passes the
 * root to bind. bind resolves all twenty child views in a fixed order, and all of them are
 * required. The first absent view stops the walk and its resource name goes into a
 * NullPointerException, so a layout that only partly matches never yields a holder.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class ClearStorageSheetBinding implements ViewBinding {
  /**
   * Root of the inflated layout, exposed only through getRoot; bind requires it to be a
   * LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Bound from R.id.ic_close.
   */
  @NonNull
  public final AppCompatImageView closeIcon;

  /**
   * Bound from R.id.ic_delete_all.
   */
  @NonNull
  public final AppCompatImageView deleteAllIcon;

  /**
   * Bound from R.id.ic_delete_last_7.
   */
  @NonNull
  public final AppCompatImageView deleteLast7Icon;

  /**
   * Bound from R.id.ic_delete_last_one_month.
   */
  @NonNull
  public final AppCompatImageView deleteLastMonthIcon;

  /**
   * Bound from R.id.ll_statistics; declared as a LinearLayout, so that ID must name a LinearLayout
   * or a subclass in the layout.
   */
  @NonNull
  public final LinearLayout statisticsLayout;

  /**
   * Bound from R.id.tv_delete_all_videos.
   */
  @NonNull
  public final AppCompatTextView deleteAllText;

  /**
   * Bound from R.id.tvDeleteUnusedVideoInAMonth. This is one of several IDs here written in camel
   * case rather than snake case, so match the exact spelling when editing the layout.
   */
  @NonNull
  public final AppCompatTextView deleteUnusedText;

  /**
   * Bound from R.id.tv_files_count.
   */
  @NonNull
  public final AppCompatTextView filesCountText;

  /**
   * Bound from R.id.tv_last_month_count.
   */
  @NonNull
  public final AppCompatTextView lastMonthCountText;

  /**
   * Bound from R.id.tv_last_seven_days.
   */
  @NonNull
  public final AppCompatTextView lastSevenDaysText;

  /**
   * Bound from R.id.tv_last_seven_days_count.
   */
  @NonNull
  public final AppCompatTextView lastSevenDaysCountText;

  /**
   * Bound from R.id.tv_saved_files_count.
   */
  @NonNull
  public final AppCompatTextView savedFilesCountText;

  /**
   * Bound from R.id.tvSavedVideo.
   */
  @NonNull
  public final AppCompatTextView savedVideoText;

  /**
   * Bound from R.id.tv_subtitle.
   */
  @NonNull
  public final AppCompatTextView subtitleText;

  /**
   * Bound from R.id.tv_title.
   */
  @NonNull
  public final AppCompatTextView titleText;

  /**
   * Bound from R.id.tv_total_size.
   */
  @NonNull
  public final AppCompatTextView totalSizeText;

  /**
   * Bound from R.id.tvUsedSpace.
   */
  @NonNull
  public final AppCompatTextView usedSpaceText;

  /**
   * Bound from R.id.tv_video_size_7.
   */
  @NonNull
  public final AppCompatTextView videoSize7Text;

  /**
   * Bound from R.id.tv_video_size_all.
   */
  @NonNull
  public final AppCompatTextView videoSizeAllText;

  /**
   * Bound from R.id.tv_video_size_one_month.
   */
  @NonNull
  public final AppCompatTextView videoSizeOneMonthText;

  /**
   * Private, so each instance comes from bind with all twenty views already found. Most parameters
   * share the AppCompatTextView type, so swapping two arguments in the positional call in bind
   * would still compile but would put labels in the wrong fields.
   */
  private ClearStorageSheetBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView closeIcon, @NonNull AppCompatImageView deleteAllIcon,
      @NonNull AppCompatImageView deleteLast7Icon,
      @NonNull AppCompatImageView deleteLastMonthIcon,
      @NonNull LinearLayout statisticsLayout, @NonNull AppCompatTextView deleteAllText,
      @NonNull AppCompatTextView deleteUnusedText, @NonNull AppCompatTextView filesCountText,
      @NonNull AppCompatTextView lastMonthCountText,
      @NonNull AppCompatTextView lastSevenDaysText,
      @NonNull AppCompatTextView lastSevenDaysCountText,
      @NonNull AppCompatTextView savedFilesCountText,
      @NonNull AppCompatTextView savedVideoText, @NonNull AppCompatTextView subtitleText,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView totalSizeText,
      @NonNull AppCompatTextView usedSpaceText,
      @NonNull AppCompatTextView videoSize7Text,
      @NonNull AppCompatTextView videoSizeAllText,
      @NonNull AppCompatTextView videoSizeOneMonthText) {
    this.rootView = rootView;
    this.closeIcon = closeIcon;
    this.deleteAllIcon = deleteAllIcon;
    this.deleteLast7Icon = deleteLast7Icon;
    this.deleteLastMonthIcon = deleteLastMonthIcon;
    this.statisticsLayout = statisticsLayout;
    this.deleteAllText = deleteAllText;
    this.deleteUnusedText = deleteUnusedText;
    this.filesCountText = filesCountText;
    this.lastMonthCountText = lastMonthCountText;
    this.lastSevenDaysText = lastSevenDaysText;
    this.lastSevenDaysCountText = lastSevenDaysCountText;
    this.savedFilesCountText = savedFilesCountText;
    this.savedVideoText = savedVideoText;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
    this.totalSizeText = totalSizeText;
    this.usedSpaceText = usedSpaceText;
    this.videoSize7Text = videoSize7Text;
    this.videoSizeAllText = videoSizeAllText;
    this.videoSizeOneMonthText = videoSizeOneMonthText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ClearStorageSheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the returned view is the sheet's own root; parent only lends layout
    // params until the manual addView below.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_clear_storage, parent, false);
    if (attachToParent) {
      // Attachment happens before bind, so if a required view is missing the root is already in
      // parent when the exception is thrown.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ClearStorageSheetBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores the ID before the lookup, so a break leaves id set to exactly the view that
    // failed. The order below therefore decides which ID is reported when several are missing.
    missingId: {
      id = R.id.ic_close;
      // findChildViewById searches beneath the root; a view with this ID but of another class
      // fails with ClassCastException on assignment, not with the missing-view exception.
      AppCompatImageView closeIcon = ViewBindings.findChildViewById(rootView, id);
      if (closeIcon == null) {
        break missingId;
      }

      id = R.id.ic_delete_all;
      AppCompatImageView deleteAllIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllIcon == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_7;
      AppCompatImageView deleteLast7Icon = ViewBindings.findChildViewById(rootView, id);
      if (deleteLast7Icon == null) {
        break missingId;
      }

      id = R.id.ic_delete_last_one_month;
      AppCompatImageView deleteLastMonthIcon = ViewBindings.findChildViewById(rootView, id);
      if (deleteLastMonthIcon == null) {
        break missingId;
      }

      id = R.id.ll_statistics;
      // Looked up as a LinearLayout; a LinearLayoutCompat at this ID would not pass, since it does
      // not extend LinearLayout.
      LinearLayout statisticsLayout = ViewBindings.findChildViewById(rootView, id);
      if (statisticsLayout == null) {
        break missingId;
      }

      id = R.id.tv_delete_all_videos;
      AppCompatTextView deleteAllText = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllText == null) {
        break missingId;
      }

      id = R.id.tvDeleteUnusedVideoInAMonth;
      AppCompatTextView deleteUnusedText = ViewBindings.findChildViewById(rootView, id);
      if (deleteUnusedText == null) {
        break missingId;
      }

      id = R.id.tv_files_count;
      AppCompatTextView filesCountText = ViewBindings.findChildViewById(rootView, id);
      if (filesCountText == null) {
        break missingId;
      }

      id = R.id.tv_last_month_count;
      AppCompatTextView lastMonthCountText = ViewBindings.findChildViewById(rootView, id);
      if (lastMonthCountText == null) {
        break missingId;
      }

      id = R.id.tv_last_seven_days;
      AppCompatTextView lastSevenDaysText = ViewBindings.findChildViewById(rootView, id);
      if (lastSevenDaysText == null) {
        break missingId;
      }

      id = R.id.tv_last_seven_days_count;
      AppCompatTextView lastSevenDaysCountText = ViewBindings.findChildViewById(rootView, id);
      if (lastSevenDaysCountText == null) {
        break missingId;
      }

      id = R.id.tv_saved_files_count;
      AppCompatTextView savedFilesCountText = ViewBindings.findChildViewById(rootView, id);
      if (savedFilesCountText == null) {
        break missingId;
      }

      id = R.id.tvSavedVideo;
      AppCompatTextView savedVideoText = ViewBindings.findChildViewById(rootView, id);
      if (savedVideoText == null) {
        break missingId;
      }

      id = R.id.tv_subtitle;
      AppCompatTextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tv_total_size;
      AppCompatTextView totalSizeText = ViewBindings.findChildViewById(rootView, id);
      if (totalSizeText == null) {
        break missingId;
      }

      id = R.id.tvUsedSpace;
      AppCompatTextView usedSpaceText = ViewBindings.findChildViewById(rootView, id);
      if (usedSpaceText == null) {
        break missingId;
      }

      id = R.id.tv_video_size_7;
      AppCompatTextView videoSize7Text = ViewBindings.findChildViewById(rootView, id);
      if (videoSize7Text == null) {
        break missingId;
      }

      id = R.id.tv_video_size_all;
      AppCompatTextView videoSizeAllText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeAllText == null) {
        break missingId;
      }

      id = R.id.tv_video_size_one_month;
      AppCompatTextView videoSizeOneMonthText = ViewBindings.findChildViewById(rootView, id);
      if (videoSizeOneMonthText == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded; the root cast still throws
      // ClassCastException if the layout's top element is not a LinearLayout.
      return new ClearStorageSheetBinding((LinearLayout) rootView, closeIcon, deleteAllIcon,
          deleteLast7Icon, deleteLastMonthIcon, statisticsLayout, deleteAllText, deleteUnusedText,
          filesCountText, lastMonthCountText, lastSevenDaysText, lastSevenDaysCountText,
          savedFilesCountText, savedVideoText, subtitleText, titleText, totalSizeText, usedSpaceText,
          videoSize7Text, videoSizeAllText, videoSizeOneMonthText);
    }
    // getResourceName turns the numeric ID into its full name, so a missing tv_title yields a
    // message ending in a name of the form package:id/tv_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
