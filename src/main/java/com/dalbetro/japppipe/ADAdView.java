package com.dalbetro.japppipe;

// The banner's view: ADMainActivity keeps it, brings it to the front, hides, shows and removes it.
public class ADAdView extends ADView
{
  public ADAdView(int x, int y, int w, int h)
  {
    super(x, y, w, h);
  }
}
