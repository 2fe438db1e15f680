package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

/**
 * Stand-in for Matisse's Picasso thumbnail loader; the system picker draws its own thumbnails.
 */
public class PicassoEngine implements ImageEngine {
}
