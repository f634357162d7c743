package com.meltavex.wan.android;

import com.meltavex.gameskit.renren.RenRenGamesKitFunction;

/**
 * The base of every function in AndroidBUILD's map: the same as RenRenGamesKitFunction, whose
 * call runs invoke and never hands the runtime a null.
 */
public abstract class FunctionHelper extends RenRenGamesKitFunction {
}
