/*
 * Exposes a numeric score together with its ScoreLevel.
 */
package com.draratro.android.pojo;

import com.weltezo.android.polo.ScoreLevel;

public interface IUserScore {

    int score();

    ScoreLevel scoreLevel();
}
