// Stand-in for ExoPlayer's DatabaseProvider (not served by any registry): the stand-in cache keeps
// no database, so nothing is asked of it.
package com.google.android.exoplayer2.database;

public interface DatabaseProvider {
}
