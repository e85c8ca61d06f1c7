/*
 * Immutable player settings made through a Builder whose setters return the Builder for chaining;
 * build() copies the Builder's fields into final fields and supplies an IjkPlayerFactory when no
 * factory was set.
 */
package com.gardavex.oxeplayer.oxe.exo.player;

import com.gardavex.oxeplayer.oxe.ijk.IjkPlayerFactory;

/**
 * The player factory VideoViews use (Ijk unless set) and whether controllers follow the device's
 * rotation (off unless set).
 */
public class VideoViewConfig {
    public final PlayerFactory mPlayerFactory;
    public final boolean mEnableOrientation;

    private VideoViewConfig(Builder builder) {
        // The fallback factory is created during each build, so two configs built without a
        // factory get separate IjkPlayerFactory instances.
        mPlayerFactory = builder.mPlayerFactory != null ? builder.mPlayerFactory : IjkPlayerFactory.create();
        mEnableOrientation = builder.mEnableOrientation;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private PlayerFactory mPlayerFactory;
        private boolean mEnableOrientation;

        public Builder setPlayerFactory(PlayerFactory playerFactory) {
            mPlayerFactory = playerFactory;
            return this;
        }

        public Builder setEnableOrientation(boolean enableOrientation) {
            mEnableOrientation = enableOrientation;
            return this;
        }

        public VideoViewConfig build() {
            return new VideoViewConfig(this);
        }
    }
}
