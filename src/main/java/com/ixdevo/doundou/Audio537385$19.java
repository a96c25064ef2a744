package com.ixdevo.doundou;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast in place of the track info.
 */
final class Audio537385$19 implements Runnable
{
   Audio537385$19( final Audio537385 outer )
   {
      this.outer = outer;
   }

   private final Audio537385 outer;

   @Override
   public final void run()
   {
      this.outer.removeDialog( 3 );
      Toast.makeText( this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
