/*
 * A checkbox preference that inflates a custom layout and shows an icon read from the first
 * attribute in StyleableAttrs.attrIds. The icon is loaded once in the constructor, returned by
 * getIcon and put into the layout's icon view on each bind. Replacing it through setIcon triggers
 * a redraw only when the new drawable differs.
 */
package com.sydator.fireworksbase;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.sydator.fireworks.R;
import com.sydator.fireworks.StyleableAttrs;

public class IconPreferenceScreen extends CheckBoxPreference {
	
  private Drawable icon;
  
  public IconPreferenceScreen(Context context, AttributeSet attrs) {
     this(context, attrs, 0);
  }
  
  public IconPreferenceScreen(Context context, AttributeSet attrs, int defStyle) {
     super(context, attrs, defStyle);
     setLayoutResource(R.layout.preference_icon);
     // Index 0 in getDrawable refers to the first id in StyleableAttrs.attrIds; recycle gives the
     // TypedArray back, so it must not be read afterwards.
     TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.attrIds, defStyle, 0);
     icon = a.getDrawable(0);
     a.recycle();
  }

  @Override
  public Drawable getIcon() {
     return icon;
  }

  @Override
  public void onBindView(View view) {
     super.onBindView(view);
     ImageView imageView = (ImageView) view.findViewById(R.id.icon);
     // The icon view is optional: if the layout has no such view or no icon was set, the view is
     // left as inflated.
     if(imageView != null && icon != null)
     {
        imageView.setImageDrawable(icon);
     }
  }
  
  @Override
  public void setIcon(Drawable icon) {
     // Notifies only on a real change, so null replacing null, or a drawable equal to the current
     // one, leaves the preference untouched.
     if ((icon == null && this.icon != null) || (icon != null && !icon.equals(this.icon))) {
        this.icon = icon;
        notifyChanged();
     }
  }
}
