import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared by every instance.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte[] buffer2;
    static Graphics graphics = null;
    static int currentState;
    private static boolean stateChanged;
    private static Image logo;
    private static boolean enterHeld;
    static boolean demoMode;
    static int cameraScale;
    private static int cameraX2;
    static int cameraOffsetX;
    static int cameraBend;
    private static int jumpState;
    private static int trackIndex;
    private static int flashTimer;
    private static int lateralOffset;
    private static int heightOffset;
    static int dataFlag;

    // Color data
    private static int[] cache;

    private static Image titleImage;
    private static int skyScrollX;
    private static int hudTop;
    private static int accentColor;
    private static int hitCount;
    private static int nearFogColor;
    private static int farFogColor;
    private static int farLimitColor;
    private static int coinCount;
    private static int roadColorEven;
    private static int roadColorOdd;

    static int cameraDistance;

    // Level data
    static byte layerCount;
    static int trackLength;
    static int[] curvature;
    static int[] cosTable;
    static byte[] segmentFlags;
    private static byte[] actorKinds;
    private static short[][][] actorShapes;
    private static int[] backgroundCache;
    private static int[][] cellMap;
    private static byte[] flagData;
    static int[] nodeX;
    static byte[] animData;
    static short[] spriteXOffsets;
    static short[] segmentObjects;
    static byte[] segmentTypes;

    // Projected segments
    static int[] segmentIndex;
    static int[] segmentCurve;
    static int[] segmentPitch;
    static int[] segmentTop;
    static int[] segmentDx;
    static int[] segmentDy;
    static int[] segmentDz;
    static int[] segmentScale;
    private static int[] pieceA;
    private static int[] clipTops;
    private static int[] clipLeft;
    private static int[] clipWidth;
    private static short[] bucketSizes;
    private static Car[][] bucketsA;
    private static short[] bucketCounts;
    private static int horizonLimit;
    private static int[] colOffset;
    private static int[] rowOffset;
    private static int[] rowLength;
    private static int mixLevel;
    private static int wallShade;
    private static int wallDarkShade;
    private static int wallLightShade;
    private static int[] entryColors;
    private static short[] entryA;
    private static short[] entryB;
    private static int horizonLimitColor;
    private static int fgColorBase;

    // Game objects
    static Car playerCar;
    static Car backgroundCar;
    static Car bossSprite;
    static Car[] cars;
    static boolean musicOn;
    private static int[][] colorLevels;

    // Renders the sky, the road, the roadside objects and the cars
    private static void renderRoad() {
        int nLX_var = 0;
        int nLY_var = 0;
        int nLZ_var = 0;

        int segMn_var = trackIndex;
        int segTurn_var = cameraBend;
        int yangle_var = cosTable[segMn_var] - jumpState;
        int segX_var = -lateralOffset;
        int segY_var = -flashTimer;
        int segZ_var = -cameraX2;
        // Angles use 512 for a quarter turn, so sine(512 - a) is the cosine of a. At pitch 512
        // this term is 0. When the player is on a different segment from the camera, one segment
        // length (1024) times the cosine of the camera segment's pitch is added.
        int horizZ_var = playerCar.speed * SoundManager.sine(512 - (cosTable[playerCar.segment] - jumpState)) >> 12;
        if (playerCar.segment != trackIndex) {
            horizZ_var += SoundManager.sine(512 - (cosTable[trackIndex] - jumpState)) << 10 >> 12;
        }

        segZ_var -= horizZ_var + heightOffset;

        int cam_h_var = cameraDistance << 1;

        // Project the eight visible segments
        int i_var;
        // Each pass records a segment's start point and direction and projects its near end. The
        // car bucket counts are emptied here too.
        for (i_var = 0; i_var < 8; i_var++) {
            bucketSizes[i_var] = 0;
            bucketCounts[i_var] = 0;

            int r1dx_var = -SoundManager.sine(512 - segTurn_var);
            segmentScale[i_var] = segTurn_var;
            int r1dy_var = SoundManager.sine(segTurn_var) * SoundManager.sine(yangle_var) >> 12;
            int r1dz_var = SoundManager.sine(512 - yangle_var);

            segmentIndex[i_var] = segMn_var;
            segmentCurve[i_var] = segX_var;
            segmentPitch[i_var] = segY_var;
            segmentTop[i_var] = segZ_var;
            segmentDx[i_var] = r1dx_var;
            segmentDy[i_var] = r1dy_var;
            segmentDz[i_var] = r1dz_var;

            int qsx_var = segX_var - cameraDistance;
            int qsy_var = segY_var;
            int qsz_var = segZ_var;

            // Each step advances one segment length of 1024 along the unit direction. Sine values
            // use 4096 for 1.0, so << 10 >> 12 multiplies by 1024/4096. With turn and pitch both
            // at 512, the step is 1024 in depth and zero sideways and up.
            segX_var += r1dx_var << 10 >> 12;
            segY_var += r1dy_var << 10 >> 12;
            segZ_var += r1dz_var << 10 >> 12;

            nLX_var = segX_var - cameraDistance;
            nLY_var = segY_var;
            nLZ_var = segZ_var;

            rowLength[i_var] = 0;
            pieceA[i_var] = 0;
            // Y is the depth axis. A segment whose far end is nearer than depth 500 stays
            // unprojected, with rowLength and pieceA left at 0. Later passes test those zeros to
            // skip it.
            if (nLY_var >= 500) {
                // Clip the segment start against the near plane
                if (qsy_var < 500) {
                    qsx_var = (nLX_var - qsx_var) * (500 - qsy_var) / (nLY_var - qsy_var) + qsx_var;
                    qsz_var = (nLZ_var - qsz_var) * (500 - qsy_var) / (nLY_var - qsy_var) + qsz_var;
                    qsy_var = 500;
                }

                // Perspective factor in 12-bit fixed point: screen offset = world offset * focal
                // >> 12, centred on column 64 of the 128-pixel width and on row dataFlag. The road
                // spans 2 * cameraDistance from segX - cameraDistance. So colOffset holds the
                // road's left edge on screen, rowOffset its row and rowLength its width.
                int focal_var = (cameraScale << 12) / qsy_var;
                int half_h_var = dataFlag - (qsz_var * focal_var >> 12);
                int half_w_var = 64 + (qsx_var * focal_var >> 12);
                int scaled_h_var = cam_h_var * focal_var >> 12;
                // Round the row up to even: 37 becomes 38, and 38 stays 38.
                half_h_var = half_h_var + 1 & ~1;

                // Clamp the projected road width to -150..800. Half of the amount cut is added to
                // the left edge, so the clamped road stays centred. Above 800 the left edge also
                // shifts with lateralOffset.
                if (scaled_h_var < -150) {
                    half_w_var += scaled_h_var - -150 >> 1;
                    scaled_h_var = -150;
                } else if (scaled_h_var > 800) {
                    int delta_h_var = scaled_h_var - 800;
                    half_w_var += (delta_h_var >> 1) + delta_h_var * lateralOffset / (cameraDistance << 1);
                    scaled_h_var = 800;
                }

                colOffset[i_var] = half_w_var;
                rowOffset[i_var] = half_h_var;
                rowLength[i_var] = scaled_h_var;
                pieceA[i_var] = focal_var;
            }

            segMn_var++;
            if (segMn_var >= trackLength) {
                segMn_var = 0;
            }
            // Turn accumulates along the track, and the index wraps to 0 at trackLength.
            segTurn_var += curvature[segMn_var];
            yangle_var = cosTable[segMn_var] - jumpState;
        }

        // Entry 8 is the far end of the last segment. It gives the far edge of segment 7 and the
        // horizon row. It is not near-clipped, and only the lower width clamp is applied. A zero
        // depth is skipped so the division never sees 0.
        if (nLY_var != 0) {
            int focal_var = (cameraScale << 12) / nLY_var;
            int half_h_var = dataFlag - (nLZ_var * focal_var >> 12);
            int half_w_var = 64 + (nLX_var * focal_var >> 12);
            int scaled_h_var = cam_h_var * focal_var >> 12;
            half_h_var = half_h_var + 1 & ~1;

            segmentCurve[i_var] = segX_var;
            segmentPitch[i_var] = segY_var;
            segmentTop[i_var] = segZ_var;

            if (scaled_h_var < -150) {
                half_w_var += scaled_h_var - -150 >> 1;
                scaled_h_var = -150;
            }

            colOffset[i_var] = half_w_var;
            rowOffset[i_var] = half_h_var;
            rowLength[i_var] = scaled_h_var;
            pieceA[i_var] = focal_var;
        } else {
            rowLength[i_var] = 0;
        }

        // Sky
        if (clipWidth[8] > 0 || stateChanged) {
            int bg_h_var = titleImage.getHeight();
            int bg_by_var;
            if ((bg_by_var = hudTop + bg_h_var) > horizonLimit) {
                bg_h_var = horizonLimit - hudTop;
                bg_by_var = horizonLimit;
            }

            if (hudTop > 20) {
                graphics.setColor(accentColor);
                graphics.fillRect(0, 20, 128, Math.min(hudTop, horizonLimit) - 20);
            }

            graphics.setColor(hitCount);

            // Draw the sky image
            if (bg_h_var > 0) {
                if (20 < rowOffset[8] - 48) {
                    graphics.setColor(accentColor);
                    graphics.fillRect(0, 20, 128, rowOffset[8] - 48 - 20);
                }

                int drawY = rowOffset[8] - 48;
                // The image top sits 48 rows above the horizon row. It is drawn twice, 128 pixels
                // apart, so scrolling by skyScrollX wraps across the 128-pixel screen. Anchor 20
                // is TOP | LEFT.
                graphics.drawImage(titleImage, skyScrollX, drawY, 20);
                graphics.drawImage(titleImage, skyScrollX - 128, drawY, 20);
            }
            if (bg_by_var < horizonLimit) {
                graphics.setColor(farFogColor);
            }
        }

        int prevShadeA_var = 0;
        int prevShadeB_var = 0;
        int leftEdge_var = 0;
        int rightEdge_var = 0;
        int edgeState_var = 0;
        int hasLeft_var = 0;
        int hasRight_var = 0;

        int drawSeg_var = trackIndex;
        // Front-to-back pass: horizonLimit tracks the highest row already covered by road, so each
        // farther segment paints only the rows above it.
        horizonLimit = 149;
        int lastY_var = 149;

        graphics.setColor(16711680);

        // Road surface, front to back
        for (int pieceE_var = 0; pieceE_var < 8; pieceE_var++) {
            int leftDone_var = 0;
            int rightDone_var = 0;
            if (rowLength[pieceE_var] == 0) {
                drawSeg_var++;
                if (drawSeg_var >= trackLength) {
                    drawSeg_var = 0;
                }
            } else {
                // Until drawn, a segment's clip spans the full 128-pixel width from lastY.
                clipTops[pieceE_var] = lastY_var;
                clipLeft[pieceE_var] = 0;
                clipWidth[pieceE_var] = 128;

                int x1_var = colOffset[pieceE_var];
                int y1_var = rowOffset[pieceE_var];
                int w1_var = rowLength[pieceE_var];
                int x2_var = colOffset[pieceE_var + 1];
                int y2_var = rowOffset[pieceE_var + 1];
                int w2_var = rowLength[pieceE_var + 1];

                // Bits 2-3 give the lanes cut off on the left and bits 4-5 those on the right,
                // each 0..3.
                int shadeA_var = segmentFlags[drawSeg_var] >> 2 & 3;
                int shadeB_var = segmentFlags[drawSeg_var] >> 4 & 3;

                // Narrow the road by the lanes cut off on each side
                int left1_var;
                int left2_var;
                int width1_var;
                int width2_var;
                if (shadeA_var <= 0 && shadeB_var <= 0) {
                    left1_var = x1_var;
                    left2_var = x2_var;
                    width1_var = w1_var;
                    width2_var = w2_var;
                } else if (shadeA_var + shadeB_var >= layerCount) {
                    left1_var = x1_var + (w1_var >> 1);
                    left2_var = x2_var + (w2_var >> 1);
                    width1_var = 0;
                    width2_var = 0;
                } else {
                    // The width is split into layerCount lanes. Example: w 120, layerCount 4,
                    // shadeA 1 and shadeB 1 give div 30, a left edge moved 30 right and a width of
                    // 60.
                    int div1_var = w1_var / layerCount;
                    int div2_var = w2_var / layerCount;
                    int shift1_var = div1_var * shadeA_var;
                    int shift2_var = div2_var * shadeA_var;
                    left1_var = x1_var + shift1_var;
                    width1_var = w1_var - (shift1_var + div1_var * shadeB_var);
                    left2_var = x2_var + shift2_var;
                    width2_var = w2_var - (shift2_var + div2_var * shadeB_var);
                }

                // A change in the lane cut restarts the roadside edges from this segment's near
                // end instead of continuing the previous far edge.
                if (shadeA_var != prevShadeA_var || shadeB_var != prevShadeB_var) {
                    edgeState_var = 0;
                }
                prevShadeA_var = shadeA_var;
                prevShadeB_var = shadeB_var;

                byte evtFlag_var = segmentTypes[drawSeg_var];

                if (y1_var >= 20 && y2_var <= 149) {
                    int depth_var;
                    int fog_var;
                    // segmentPitch holds the depth. Fog is 0 up to depth coinCount and rises
                    // linearly to 256 at depth 8192. For example, coinCount 4096 and depth 6144
                    // give 128. It is not capped above 8192.
                    if ((depth_var = segmentPitch[pieceE_var]) > coinCount) {
                        fog_var = (depth_var - coinCount << 8) / (8192 - coinCount);
                    } else {
                        fog_var = 0;
                    }

                    // When the near end is above the far end, the segment slopes away behind a
                    // crest and is not drawn. Only its clipTops entry is recorded.
                    if (y1_var < y2_var) {
                        if (y1_var < lastY_var) {
                            lastY_var = y1_var + 1;
                        }
                        clipTops[pieceE_var] = lastY_var;
                    } else if (y1_var >= y2_var) {
                        int lyStart_var = y1_var;
                        // Rows already covered by a nearer segment are skipped by starting two
                        // rows above horizonLimit. Otherwise the first two-line strip starts no
                        // lower than 147, so it ends on row 148.
                        if (y1_var >= horizonLimit) {
                            lyStart_var = horizonLimit - 2;
                        } else if (lyStart_var >= 149) {
                            lyStart_var = 147;
                        }

                        // A far end above row 20, the top of the road band, is cut to 20.
                        if (y2_var < 20) {
                            y2_var = 20;
                        }
                        if (lyStart_var >= y2_var && clipWidth[pieceE_var] > 0) {
                            int roadColor_var = (drawSeg_var & 1) == 0 ? roadColorEven : roadColorOdd;
                            int fc2_var = blendColor(farFogColor, roadColor_var, fog_var);

                            // Roadside edges
                            if ((evtFlag_var & 0xc0) == 64) {
                                int er_var = evtFlag_var & 0xf;
                                int edgeColor_var = cellMap[er_var][drawSeg_var & 1];
                                int edgeWidth_var = backgroundCache[er_var];
                                int nextScale_var = pieceA[pieceE_var + 1];

                                // The near edge is taken from this segment only on a fresh start.
                                // Otherwise leftEdge and rightEdge keep the previous segment's far
                                // edge, so the roadside stays continuous.
                                if (edgeState_var == 0) {
                                    hasLeft_var = 0;
                                    hasRight_var = 0;
                                    byte sides_var = flagData[er_var];
                                    int nearW_var = edgeWidth_var * pieceA[pieceE_var] >> 12;
                                    if ((sides_var & 1) != 0) {
                                        leftEdge_var = left1_var - nearW_var;
                                        hasLeft_var = 1;
                                    }
                                    if ((sides_var & 2) != 0) {
                                        rightEdge_var = left1_var + width1_var + nearW_var;
                                        hasRight_var = 1;
                                    }
                                    edgeState_var = 1;
                                }

                                int edgeW2_var = edgeWidth_var * nextScale_var >> 12;
                                int leftLimit_var = 0;

                                if (hasLeft_var != 0) {
                                    int nearX_var = leftEdge_var;
                                    int farX_var;
                                    leftEdge_var = farX_var = left2_var - edgeW2_var;
                                    int topY_var = y2_var;
                                    int bottomY_var = lyStart_var == y1_var ? y1_var : y1_var;
                                    int roadX2_var = left2_var + 4;
                                    int roadX1_var = left1_var + 4;
                                    int nearY_var = bottomY_var;
                                    int innerX_var;
                                    int innerY_var;
                                    int outerX_var;
                                    // When farX > nearX, the solid part ends at nearX and a
                                    // triangle fills the slant up to farX. If the near point is
                                    // off screen, the triangle is cut where the edge crosses
                                    // column 0. The divisor is nonzero because farX > nearX.
                                    if (farX_var > nearX_var) {
                                        if (nearX_var < 0) {
                                            nearY_var = topY_var + (bottomY_var - topY_var) * (0 - farX_var) / (nearX_var - farX_var) + 1;
                                            nearX_var = 0;
                                        }
                                        innerX_var = nearX_var;
                                        innerY_var = topY_var;
                                        outerX_var = farX_var;
                                    } else {
                                        if (farX_var < 0) {
                                            farX_var = 0;
                                        }
                                        innerX_var = farX_var;
                                        innerY_var = bottomY_var;
                                        outerX_var = nearX_var;
                                    }
                                    int max;
                                    // Ground color fills from the edge to 4 pixels inside the road
                                    // so no gap shows. The road strips drawn afterwards cover that
                                    // overlap.
                                    if ((max = Math.max(roadX1_var, roadX2_var)) > 0) {
                                        if (max > outerX_var) {
                                            graphics.setColor(fc2_var);
                                            graphics.fillRect(innerX_var, topY_var, max - innerX_var, bottomY_var - topY_var);
                                        }
                                        graphics.setColor(edgeColor_var);
                                        if (outerX_var > 0) {
                                            fillTriangleRecorded(nearX_var, nearY_var, farX_var, topY_var, innerX_var, innerY_var);
                                        }
                                        if (innerX_var > 0) {
                                            graphics.fillRect(0, topY_var, innerX_var, bottomY_var - topY_var);
                                        }
                                    }
                                    leftDone_var = 1;
                                    leftLimit_var = Math.max(left1_var, left2_var);
                                }

                                if (hasRight_var != 0) {
                                    int nearX_var = rightEdge_var;
                                    int farX_var;
                                    rightEdge_var = farX_var = left2_var + width2_var + edgeW2_var;
                                    int topY_var = y2_var;
                                    int bottomY_var = y1_var;
                                    int roadX2_var = left2_var + width2_var - 4;
                                    int roadX1_var = left1_var + width1_var - 4;
                                    int nearY_var = bottomY_var;
                                    int innerX_var;
                                    int outerX_var;
                                    int innerY_var;
                                    // Mirror of the left edge, clipped at column 128 instead of 0.
                                    if (farX_var < nearX_var) {
                                        if (nearX_var > 128) {
                                            nearY_var = topY_var + (bottomY_var - topY_var) * (128 - farX_var) / (nearX_var - farX_var) + 1;
                                            nearX_var = 128;
                                        }
                                        innerX_var = nearX_var;
                                        outerX_var = farX_var;
                                        innerY_var = topY_var;
                                    } else {
                                        if (farX_var > 128) {
                                            farX_var = 128;
                                        }
                                        innerX_var = farX_var;
                                        outerX_var = nearX_var;
                                        innerY_var = bottomY_var;
                                    }
                                    int min;
                                    if ((min = Math.min(roadX1_var, roadX2_var)) < 128) {
                                        if (min < outerX_var) {
                                            graphics.setColor(fc2_var);
                                            // The right-side ground never starts left of the left
                                            // road edge, so it cannot paint over the road on
                                            // narrow segments.
                                            if (min < leftLimit_var) {
                                                min = leftLimit_var;
                                            }
                                            graphics.fillRect(min, topY_var, innerX_var - min, bottomY_var - topY_var);
                                        }
                                        graphics.setColor(edgeColor_var);
                                        if (outerX_var < 128) {
                                            fillTriangleRecorded(nearX_var, nearY_var, farX_var, topY_var, innerX_var, innerY_var);
                                        }
                                        if (innerX_var < 128) {
                                            graphics.fillRect(innerX_var, topY_var, 128 - innerX_var, bottomY_var - topY_var);
                                        }
                                    }
                                    rightDone_var = 1;
                                }
                            }

                            // Plain ground beside the road
                            if (leftDone_var == 0) {
                                // Without an edge, ground fills from the screen side to 4 pixels
                                // inside the nearer road edge, over the whole segment height.
                                int min_var = Math.min(Math.max(left1_var, left2_var) + 4, 128);
                                if (0 < min_var) {
                                    graphics.setColor(fc2_var);
                                    graphics.fillRect(0, y2_var, min_var, y1_var - y2_var);
                                }
                            }
                            if (rightDone_var == 0) {
                                int max_var = Math.max(Math.min(left1_var + width1_var, left2_var + width2_var) - 4, 0);
                                if (128 > max_var) {
                                    graphics.setColor(fc2_var);
                                    graphics.fillRect(max_var, y2_var, 128 - max_var, y1_var - y2_var);
                                }
                            }

                            // Road surface, two lines at a time
                            int du_var = (x2_var - x1_var << 16) / (y2_var - y1_var - 1);
                            int dw_var = (w2_var - w1_var << 16) / (y2_var - y1_var - 1);
                            // Start from lyStart, which lies above y1 when nearer road already
                            // covers the bottom rows.
                            int u_var = (x1_var << 16) + (lyStart_var - y1_var) * du_var;
                            int w_var = (w1_var << 16) + (lyStart_var - y1_var) * dw_var;
                            int du2_var = du_var << 1;
                            int dw2_var = dw_var << 1;

                            if (shadeA_var + shadeB_var < layerCount) {
                                while (lyStart_var >= y2_var) {
                                    int rowW_var = w_var >> 16;
                                    int rowX_var = u_var >> 16;
                                    // The lane cut is redone per strip from the interpolated
                                    // width, then clipped to clipLeft..clipLeft + clipWidth.
                                    int skip_var = rowW_var / layerCount * shadeA_var;
                                    int laneX_var = rowX_var + skip_var;
                                    int laneW_var = rowW_var - (skip_var + rowW_var / layerCount * shadeB_var);
                                    int overLeft_var = laneX_var - clipLeft[pieceE_var];
                                    int laneStart_var = laneX_var;
                                    if (overLeft_var < 0) {
                                        laneW_var += overLeft_var;
                                        laneX_var = clipLeft[pieceE_var];
                                    }
                                    int overRight_var;
                                    if ((overRight_var = clipLeft[pieceE_var] + clipWidth[pieceE_var] - (laneX_var + laneW_var)) < 0) {
                                        laneW_var += overRight_var;
                                    }

                                    // Lane colors fade towards the fog colors
                                    int laneColor_var = horizonLimitColor;
                                    int stripeColor_var = fgColorBase;
                                    int wideLimit_var = cache[6];
                                    int narrowLimit_var = cache[5];
                                    // Wide rows fade toward nearFogColor as the width nears 800,
                                    // and narrow rows toward farFogColor as it nears -150.
                                    // cache[6] must not be 800 and cache[5] must not be -150, or
                                    // these divisions fail.
                                    if (rowW_var >= wideLimit_var) {
                                        int t_var = (rowW_var - wideLimit_var << 8) / (800 - wideLimit_var);
                                        laneColor_var = blendColor(nearFogColor, laneColor_var, t_var);
                                        stripeColor_var = blendColor(nearFogColor, stripeColor_var, t_var);
                                    } else if (rowW_var <= narrowLimit_var) {
                                        int t_var = (narrowLimit_var - rowW_var << 8) / (narrowLimit_var - -150);
                                        laneColor_var = blendColor(farFogColor, laneColor_var, t_var);
                                        stripeColor_var = blendColor(farFogColor, stripeColor_var, t_var);
                                    }

                                    graphics.setColor(laneColor_var);
                                    fillClipped(laneX_var, lyStart_var, laneW_var, 2);

                                    // Lane stripes on every other segment
                                    int lanes_var = layerCount - shadeA_var - shadeB_var;
                                    // Stripes go only on odd segments, giving dashed lane lines,
                                    // and only when at least two lanes remain. A stripe is a tenth
                                    // of a lane and at least 1 pixel, centred on each lane
                                    // boundary. Example: row width 120 with 4 lanes gives 3-pixel
                                    // stripes 30 pixels apart.
                                    if (segmentIndex[pieceE_var] % 2 == 1 && lanes_var > 1) {
                                        graphics.setColor(stripeColor_var);
                                        int laneWidth_var;
                                        int stripeW_var;
                                        if ((stripeW_var = (laneWidth_var = rowW_var / layerCount) / 10) < 1) {
                                            stripeW_var = 1;
                                        }
                                        for (int q_var = 1; q_var < lanes_var; q_var++) {
                                            fillClipped(laneStart_var + laneWidth_var * q_var - stripeW_var / 2, lyStart_var, stripeW_var, 2);
                                        }
                                    }

                                    lyStart_var -= 2;
                                    u_var -= du2_var;
                                    w_var -= dw2_var;
                                }
                                // The road now covers up to the last strip drawn. A fully cut road
                                // moves the limit straight to the far end's row.
                                horizonLimit = lyStart_var + 2;
                            } else {
                                horizonLimit = y2_var;
                            }
                        }
                    }
                }

                drawSeg_var++;
                if (drawSeg_var >= trackLength) {
                    drawSeg_var = 0;
                }
                // Bit 0x20 restarts the roadside edges at the next segment.
                if ((evtFlag_var & 0x20) != 0) {
                    edgeState_var = 0;
                }
            }
        }

        // Entry 8 has no road. A full-width clip here also keeps the sky condition true on the
        // next call.
        clipLeft[8] = 0;
        clipWidth[8] = 128;

        // The buckets were emptied in the projection loop, so sprites are added only after it. The
        // player car is added last.
        if (!musicOn) {
            for (int i = 0; i < cars.length; i++) {
                addSprite(cars[i]);
            }
        }
        if (bossSprite.lane >= 0) {
            addSprite(bossSprite);
        }
        if (!demoMode) {
            addSprite(backgroundCar);
        }
        addSprite(playerCar);

        // Objects and cars, back to front
        for (int seg_var = 7; seg_var >= 0; seg_var--) {
            int segmentIdx_var = segmentIndex[seg_var];
            int segSX_var = segmentCurve[seg_var];
            int segSY_var = segmentPitch[seg_var];
            int segSZ_var = segmentTop[seg_var];
            int scale_var = pieceA[seg_var];
            int fog_var;
            if (segSY_var > coinCount) {
                fog_var = (segSY_var - coinCount << 8) / (8192 - coinCount);
            } else {
                fog_var = 0;
            }

            // Checkered finish line
            if (segmentIdx_var == 0 && segSY_var > 500) {
                int endz_var = segSZ_var + 800;
                int topz_var = segSZ_var + 500;
                int left_var;
                int right_var = (left_var = colOffset[seg_var]) + rowLength[seg_var];
                int y0_var = dataFlag - (endz_var * scale_var >> 12);
                int y1_var = dataFlag - (topz_var * scale_var >> 12);
                for (int row_var = 0; row_var < 2; row_var++) {
                    int white_var = row_var & 1;
                    for (int col_var = 0; col_var < 8; col_var++) {
                        if (white_var == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        if (currentState == 50) {
                            fillClipped(((right_var - left_var) * col_var >> 3) + left_var, ((y1_var - y0_var) * row_var >> 1) + y0_var + 15,
                                    (right_var - left_var >> 3) + 1, (y1_var - y0_var >> 1) + 1);
                        } else {
                            fillClipped(((right_var - left_var) * col_var >> 3) + left_var, ((y1_var - y0_var) * row_var >> 1) + y0_var,
                                    (right_var - left_var >> 3) + 1, (y1_var - y0_var >> 1) + 1);
                        }
                        white_var = white_var + 1 & 1;
                    }
                }
            }

            short obj_var;
            // The top four bits give the object kind: 0x3000 shape, 0x2000 wall, 0x1000 sprite.
            // Bit 0x800 mirrors, and the low 11 bits are the index. Objects are drawn only past
            // depth 500, the near plane.
            if ((obj_var = segmentObjects[segmentIdx_var]) != 0 && segSY_var > 500) {
                // Shapes made of colors, rectangles, triangles and lines
                if ((obj_var & 0xf000) == 12288 && seg_var != 0 && seg_var < 15) {
                    int mirror_var = (obj_var & 0x800) != 0 ? 1 : 0;
                    int objectID_var = obj_var & 0x7ff;
                    int colour_var = 0;
                    for (int pp_var = 0; pp_var < actorKinds[objectID_var]; pp_var++) {
                        short[] shape_var;
                        // Each record starts with its kind. 0 sets an RGB color from [1], [2], [3]
                        // and fogs it. 1 is a rectangle with x [1], base height [2], width [3] and
                        // height [4]. 2 is a triangle and 3 a line. Drawing records before any
                        // color record use 0.
                        if ((shape_var = actorShapes[objectID_var][pp_var])[0] == 0) {
                            colour_var = shape_var[3] + (shape_var[2] << 8) + (shape_var[1] << 16);
                            if (fog_var != 0) {
                                colour_var = blendColor(farLimitColor, colour_var, fog_var);
                            }
                        } else if (shape_var[0] == 1) {
                            int rx_var;
                            int lx_var;
                            if (mirror_var != 0) {
                                lx_var = (rx_var = -shape_var[1] + segSX_var) - shape_var[3];
                            } else {
                                rx_var = (lx_var = shape_var[1] + segSX_var) + shape_var[3];
                            }
                            int bottomZ_var;
                            int topZ_var = (bottomZ_var = shape_var[2] + segSZ_var) + shape_var[4];
                            int sx1_var = 64 + (lx_var * scale_var >> 12);
                            int sx2_var = 64 + (rx_var * scale_var >> 12);
                            int sy1_var = dataFlag - (topZ_var * scale_var >> 12);
                            int sy2_var = dataFlag - (bottomZ_var * scale_var >> 12);
                            graphics.setColor(colour_var);
                            fillClipped(sx1_var, sy1_var, sx2_var - sx1_var, sy2_var - sy1_var);
                        } else if (shape_var[0] == 2) {
                            // Bits 14-15 of each packed height, shifted with sign, give a segment
                            // offset, so a vertex can sit on another segment. The low 13 bits are
                            // the height above that segment. A vertex on an unprojected segment
                            // (pieceA 0) drops the whole triangle.
                            int sn1 = seg_var + (shape_var[2] >> 14);
                            int sn2 = seg_var + (shape_var[4] >> 14);
                            int sn3 = seg_var + (shape_var[6] >> 14);
                            if (sn1 < 8 && sn2 < 8 && sn3 < 8) {
                                int lsn_var1 = pieceA[sn1];
                                int lsn_var2 = pieceA[sn2];
                                int lsn_var3 = pieceA[sn3];
                                if (lsn_var1 != 0 && lsn_var2 != 0 && lsn_var3 != 0) {
                                    int lz1_var = (shape_var[2] & 0x1fff) + segmentTop[sn1];
                                    int lz2_var = (shape_var[4] & 0x1fff) + segmentTop[sn2];
                                    int lz3_var = (shape_var[6] & 0x1fff) + segmentTop[sn3];
                                    int lx1_var;
                                    int lx2_var;
                                    int lx3_var;
                                    if (mirror_var != 0) {
                                        lx1_var = -shape_var[1] + segmentCurve[sn1];
                                        lx2_var = -shape_var[3] + segmentCurve[sn2];
                                        lx3_var = -shape_var[5] + segmentCurve[sn3];
                                    } else {
                                        lx1_var = shape_var[1] + segmentCurve[sn1];
                                        lx2_var = shape_var[3] + segmentCurve[sn2];
                                        lx3_var = shape_var[5] + segmentCurve[sn3];
                                    }
                                    int px1_var = 64 + (lx1_var * lsn_var1 >> 12);
                                    int px2_var = 64 + (lx2_var * lsn_var2 >> 12);
                                    int px3_var = 64 + (lx3_var * lsn_var3 >> 12);
                                    int ly1_var = dataFlag - (lz1_var * lsn_var1 >> 12);
                                    int ly2_var = dataFlag - (lz2_var * lsn_var2 >> 12);
                                    int ly3_var = dataFlag - (lz3_var * lsn_var3 >> 12);
                                    graphics.setColor(colour_var);
                                    fillTriangleRecorded(px1_var, ly1_var, px2_var, ly2_var, px3_var, ly3_var);
                                }
                            }
                        } else if (shape_var[0] == 3) {
                            int sn1 = seg_var + (shape_var[2] >> 14);
                            int sn2 = seg_var + (shape_var[4] >> 14);
                            // Lines may reach entry 8, the far end of the last segment. Triangles
                            // stop at 7.
                            if (sn1 <= 8 && sn2 <= 8) {
                                int lcs1_var = pieceA[sn1];
                                int lcs2_var = pieceA[sn2];
                                if (lcs1_var != 0 && lcs2_var != 0) {
                                    int cl1_var = (shape_var[2] & 0x1fff) + segmentTop[sn1];
                                    int cl2_var = (shape_var[4] & 0x1fff) + segmentTop[sn2];
                                    int lc1_var;
                                    int lc2_var;
                                    if (mirror_var != 0) {
                                        lc1_var = -shape_var[1] + segmentCurve[sn1];
                                        lc2_var = -shape_var[3] + segmentCurve[sn2];
                                    } else {
                                        lc1_var = shape_var[1] + segmentCurve[sn1];
                                        lc2_var = shape_var[3] + segmentCurve[sn2];
                                    }
                                    int lineX1_var = 64 + (lc1_var * lcs1_var >> 12);
                                    int lineX2_var = 64 + (lc2_var * lcs2_var >> 12);
                                    int lineY1_var = dataFlag - (cl1_var * lcs1_var >> 12);
                                    int lineY2_var = dataFlag - (cl2_var * lcs2_var >> 12);
                                    graphics.setColor(colour_var);
                                    graphics.drawLine(lineX1_var, lineY1_var, lineX2_var, lineY2_var);
                                }
                            }
                        }
                    }
                }

                // Banded roadside walls
                if ((obj_var & 0xf000) == 8192) {
                    // This continue also skips segment 7's sprite and its cars.
                    if (seg_var >= 7) {
                        continue;
                    }
                    int back_var = (obj_var & 0x800) != 0 ? 1 : 0;
                    int backIdx_var = obj_var & 0x7ff;
                    // The wall stands cameraDistance + mixLevel right of the centre line;
                    // mirrored, it lies the same distance left. Example: cameraDistance 600,
                    // mixLevel 100, width 200 give 700..900, or -900..-700.
                    int leftX = cameraDistance + mixLevel;
                    short wallW_var = entryA[backIdx_var];
                    if (back_var != 0) {
                        leftX = -leftX - wallW_var;
                    }
                    int rightX = leftX + wallW_var;
                    int x1_var = 64 + ((segSX_var + leftX) * scale_var >> 12);
                    int x2_var = 64 + ((segSX_var + rightX) * scale_var >> 12);
                    int y1_var = dataFlag - ((segSZ_var + entryB[backIdx_var]) * scale_var >> 12);
                    int y2_var = dataFlag - (segSZ_var * scale_var >> 12);
                    int cscs_var = pieceA[seg_var + 1];
                    int nextZ_var = segmentTop[seg_var + 1];
                    int y3_var = dataFlag - (nextZ_var * cscs_var >> 12);
                    int x3_var = 64 + ((segmentCurve[seg_var + 1] + rightX) * cscs_var >> 12);
                    int x4_var = 64 + ((segmentCurve[seg_var + 1] + leftX) * cscs_var >> 12);
                    int enda_var = entryColors[backIdx_var];

                    int rectX_var = x1_var;
                    int rectY_var = y1_var;
                    int rectW_var = x2_var - x1_var;
                    int rectH_var = y2_var - y1_var;
                    int clipX;
                    int clipRight_var = (clipX = graphics.getClipX()) + graphics.getClipWidth();
                    int clipY;
                    int clipBottom_var = (clipY = graphics.getClipY()) + graphics.getClipHeight();
                    // The front face is clipped here by hand because its band height is computed
                    // from the clipped height.
                    if (rectX_var < clipRight_var && rectX_var + rectW_var >= clipX && rectY_var < clipBottom_var && rectY_var + rectH_var >= clipY) {
                        if (rectX_var < clipX) {
                            int d_var = clipX - rectX_var;
                            rectX_var += d_var;
                            rectW_var -= d_var;
                        }
                        if (rectX_var + rectW_var >= clipRight_var) {
                            rectW_var -= rectX_var + rectW_var - clipRight_var;
                        }
                        if (rectY_var < clipY) {
                            int d_var = clipY - rectY_var;
                            rectY_var += d_var;
                            rectH_var -= d_var;
                        }
                        if (rectY_var + rectH_var >= clipBottom_var) {
                            rectH_var -= rectY_var + rectH_var - clipBottom_var;
                        }

                        int trapId_var;
                        // Two specific wall colors select other rows of colorLevels; every other
                        // color uses row 0. In each row, entry 0 is the band count and entry 1 the
                        // second band color.
                        switch (enda_var & 0xffffff) {
                            case 3427168:
                                trapId_var = 1;
                                break;
                            case 4281704:
                                trapId_var = 2;
                                break;
                            default:
                                trapId_var = 0;
                                break;
                        }
                        int blockCount_var = colorLevels[trapId_var][0];
                        int bandColor_var = colorLevels[trapId_var][1];
                        int c1_var = blendColor(entryColors[backIdx_var], 0, wallShade);
                        if (fog_var != 0) {
                            c1_var = blendColor(farLimitColor, c1_var, fog_var);
                        }

                        // Front face in alternating bands
                        int bandH_var = rectH_var / blockCount_var;
                        for (int j_var = 0; j_var < blockCount_var; j_var++) {
                            graphics.setColor(j_var % 2 == 0 ? c1_var : bandColor_var);
                            graphics.fillRect(rectX_var, rectY_var + j_var * bandH_var, rectW_var, bandH_var);
                        }

                        int frontLeft_var = rectX_var;
                        int frontTop_var = rectY_var;
                        int frontRight_var = rectX_var + rectW_var;
                        int frontBottom_var = rectY_var + rectH_var;

                        // Side face, lit or shaded depending on which side is visible
                        if (x3_var > frontRight_var) {
                            int sideColor_var = blendColor(entryColors[backIdx_var], 16777215, wallLightShade);
                            if (fog_var != 0) {
                                sideColor_var = blendColor(farLimitColor, sideColor_var, fog_var);
                            }
                            drawGradient(frontRight_var, frontTop_var, x3_var, y3_var - (frontBottom_var - frontTop_var), frontBottom_var,
                                    sideColor_var, bandColor_var, blockCount_var);
                        } else {
                            int sideColor_var = blendColor(entryColors[backIdx_var], 0, wallDarkShade);
                            if (fog_var != 0) {
                                sideColor_var = blendColor(farLimitColor, sideColor_var, fog_var);
                            }
                            drawGradient(x4_var, y3_var - (frontBottom_var - frontTop_var), frontLeft_var, frontTop_var, y3_var,
                                    sideColor_var, bandColor_var, blockCount_var);
                        }
                    }
                }

                // Sprites
                if ((obj_var & 0xf000) == 4096) {
                    // Unlike shapes and walls, the flag passed to drawFrame is 1 when bit 0x800 is
                    // clear.
                    int nMirror_var = (obj_var & 0x800) == 0 ? 1 : 0;
                    int nObjectID_var = obj_var & 0x7ff;
                    short oroXOffset_var = spriteXOffsets[nObjectID_var];
                    // & 0xff reads the byte as 0..255.
                    int frame_var = animData[nObjectID_var] & 0xff;
                    int spriteX_var = oroXOffset_var + segSX_var;
                    int spriteZ_var = nodeX[frame_var] + segSZ_var;
                    // Scale is at most 4096. For example, cameraOffsetX 0 at depth 1280 gives
                    // 2048. Depth is above 500 here, so the divisor is never zero.
                    drawFrame(frame_var + 6, Math.min(4096, (640 + cameraOffsetX << 12) / segSY_var), 64 + (spriteX_var * scale_var >> 12),
                            dataFlag - (spriteZ_var * scale_var >> 12), nMirror_var != 0 ? 1 : 0);
                }
            }

            // Cars on this segment
            if (seg_var <= 12) {
                // Cars bucketed to this segment by addSprite are handled after the segment's
                // objects, so they appear over them.
                Car[] lcs_var = bucketsA[seg_var];
                short lcsLen_var = bucketSizes[seg_var];
                for (int j_var = 0; j_var < lcsLen_var; j_var++) {
                    lcs_var[j_var].update();
                }
            }
        }
    }
}
