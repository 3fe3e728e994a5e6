/*
 * A ListView subclass that adds only a context-only constructor.
 */
package uk.dallalor.mars;

import android.content.Context;
import android.widget.ListView;

public class ZeusListView extends ListView {
    public ZeusListView(Context context){
        super(context);
    }
}
