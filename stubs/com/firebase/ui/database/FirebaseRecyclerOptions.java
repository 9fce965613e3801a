/*
 * Replacement for FirebaseUI's FirebaseRecyclerOptions (outside code, not served here): the query a
 * FirebaseRecyclerAdapter follows, the model class its items map to, and the lifecycle owner that
 * starts and stops it.
 */
package com.firebase.ui.database;

import android.arch.lifecycle.LifecycleOwner;

import com.google.firebase.database.Query;

public final class FirebaseRecyclerOptions<T> {
    final Query query;
    final Class<T> modelClass;
    final LifecycleOwner owner;

    private FirebaseRecyclerOptions(Query query, Class<T> modelClass, LifecycleOwner owner) {
        this.query = query;
        this.modelClass = modelClass;
        this.owner = owner;
    }

    public static final class Builder<T> {
        private Query query;
        private Class<T> modelClass;
        private LifecycleOwner owner;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            this.query = query;
            this.modelClass = modelClass;
            return this;
        }

        public Builder<T> setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        public FirebaseRecyclerOptions<T> build() {
            // Nothing is checked here, whereas FirebaseUI's build throws when no query was set.
            return new FirebaseRecyclerOptions<>(query, modelClass, owner);
        }
    }
}
