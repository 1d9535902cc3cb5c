/*
 * Lets the intro pager adapter ask its host to close the introduction screen.
 */
package org.tallemex.introduction;

public interface IntroductionControls
{
	public void hideIntroductionScreen();
}
