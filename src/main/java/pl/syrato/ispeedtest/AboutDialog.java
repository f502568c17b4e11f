/*
 * Builds a plain dialog whose title is the about string and whose body is the about layout, both
 * set in the constructor.
 */
package pl.syrato.ispeedtest;

import android.app.Dialog;
import android.content.Context;

/** Dialog showing the about layout. */
public class AboutDialog extends Dialog {

    public AboutDialog( Context context ) {
        super( context );
        setTitle( R.string.about );
        setContentView( R.layout.about );
    }

}
