/*
 * Holds six public integer constants and nothing else; the class is final and declares no methods,
 * so callers can only read these fixed values.
 */
package io.reactivex.internal.subscribers.Jr.tgtcengggtodxikchxeoftn;

public final class rqbyrlllbamsmbuupmplvvyasmjmj {
    public static final int HREQYGLMHO = -390587008;

    public static final int IFIEWWCZVN = 460878496;

    public static final int KPOXBGUFYM = 151345931;

    public static final int MKUNQDEOFH = 104121046;

    public static final int RMVOALBFIJ = -970775783;

    public static final int STOVEOWVHY = 1986528317;
}
