/*
 * Wraps one bottom-sheet list row, an icon beside a title, in a typed holder. inflate creates the
 * row from its layout and optionally adds it to parent. bind then resolves both child views by ID,
 * and either returns the holder or throws naming the first ID it could not find.
 */
package com.ralronia.aegis.core.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ralronia.aegis.R;

public final class BottomSheetListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView iconImage;

  @NonNull
  public final TextView titleText;

  private BottomSheetListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView iconImage,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.iconImage = iconImage;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the row is added to it by hand below when
    // attachToParent is true, so the returned root is always the row itself.
    View root = inflater.inflate(R.layout.vdo_fragment_bottomsheet_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetListItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run icon first, then title; if both are missing, only R.id.icon is reported because
    // the block exits at the first failure.
    missingId: {
      id = R.id.icon;
      ImageView iconImage = ViewBindings.findChildViewById(rootView, id);
      if (iconImage == null) {
        break missingId;
      }

      id = R.id.textTitle;
      // A view under R.id.textTitle that is not a TextView fails with ClassCastException on
      // assignment, not with the missing-view exception.
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      return new BottomSheetListItemBinding((LinearLayout) rootView, iconImage, titleText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
