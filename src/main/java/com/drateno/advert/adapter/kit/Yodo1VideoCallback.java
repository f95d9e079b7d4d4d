package com.drateno.advert.adapter.kit;

/**
 * The game's callback for the video ad.
 */
public interface Yodo1VideoCallback
{
}
