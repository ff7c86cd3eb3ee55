/*
 * Token row that shows a tinted clear icon on the right of its name TextView while selected and
 * removes it when deselected.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bt.btcloudvoice.R;

import org.belrito.iris.util.AppUtils;

public class TokenLayout extends LinearLayout
{

   public TokenLayout(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   @Override
   public void setSelected(boolean selected)
   {
      super.setSelected(selected);
      TextView tv = (TextView) findViewById(R.id.name);
      if(selected)
      {
         // A color resource id, not a resolved color, is what goes to AppUtils.getTintedDrawable
         // here.
         int tintColor = R.color.TertiaryContentText;
         Drawable drawable = AppUtils.getTintedDrawable(R.drawable.clear_icon, tintColor);
         tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
      }
      else
      {
         tv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
      }

   }

   /**
    * Needs a descendant TextView with id name; the int is a color value, not a resource id.
    */
   public void setTokenTextColor(int tokenTextColor)
   {
      ((TextView) findViewById(R.id.name)).setTextColor(tokenTextColor);
   }
}
