/*
 * A view that opens its element's first interaction command as a web address in another activity
 * when tapped.
 */
package com.welbebex.android.qbook.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.content.BasicInteraction;
import com.welbebex.android.qbook.content.Element;

public class ClickableLinkView extends View implements View.OnClickListener {
  
  private static final String TAG = "ClickableLinkView";
  
  private Element element = null;

  public ClickableLinkView(Context context, Element element) {
    super(context);

    this.element = element;

    setOnClickListener(this);
  }


  @Override
  public void onClick(View v) {
    // The element needs at least one basic interaction, since get(0) on an empty list throws.
    BasicInteraction action = element.getBasicInteractions().get(0);

    if(action != null && action.getCommand() != null) {
      String cmd = action.getCommand();
      Log.i(TAG, "command is : " + cmd);

      // url
      Intent i = new Intent(Intent.ACTION_VIEW);
      if(!cmd.contains("://") && !cmd.toLowerCase().startsWith("http"))
        cmd = "http://" + cmd;
      
      try {
        i.setData(Uri.parse(cmd));
        
        // start activity
        Activity activity = (Activity) getContext();
        activity.startActivity(i);
      }
      catch(Exception e) {
        // we will ignore this exception
      }
    }
  }
}
