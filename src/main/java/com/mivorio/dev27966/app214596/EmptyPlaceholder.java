/*
 * Declares a final class with no members, so it holds no state.
 */
package com.mivorio.dev27966.app214596;

public final class EmptyPlaceholder
{
}
