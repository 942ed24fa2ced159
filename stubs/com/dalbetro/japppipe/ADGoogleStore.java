package com.dalbetro.japppipe;

// Stand-in for the Play billing store that the game registers with ADMainActivity.
// Billing is not rebuilt here: the activity only releases the store when it is destroyed.
public class ADGoogleStore
{
  public void onDestroy()
  {
  }
}
