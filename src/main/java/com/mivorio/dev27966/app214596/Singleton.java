/*
 * The private constructor and the nested holder give one instance, built when the holder is first
 * used.
 */
package com.mivorio.dev27966.app214596;

public final class Singleton
{
    private Singleton()
    {
        super();
    }

    static final class InstanceHolder
    {
        public static final Singleton INSTANCE = new Singleton();
    }
}
