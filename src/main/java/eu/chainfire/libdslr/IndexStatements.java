package eu.chainfire.libdslr;

import android.provider.BaseColumns;

/**
 * Index creation statements
 */
public final class IndexStatements implements BaseColumns {
    /**
     * Index creation statements
     */
    public static final String[] indexStatements = new String[] {
            "CREATE INDEX item_idx_1 ON item(sublocation_id,size,filename_camera)",
            "CREATE INDEX item_idx_2 ON item(location_id,last_modified DESC)",
    };
}
