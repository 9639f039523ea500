/**
 * Fixed audio tables read by index. durationTable, delayTable and channelTable all hold 40
 * entries. Three durationTable entries copy values from GameCanvas.stageTable and rewardTable when
 * the interface initializes, so later changes to those arrays do not reach them.
 */
interface AudioTables {

    /**
     * Eleven rising steps from 0 to 40.
     */
    int[] volumeSteps = new int[] {
        0, 5, 10, 15, 20, 25, 28, 31, 34, 37,
        40
    };
    int[] durationTable = new int[] {
        50, 100, 150, 60, 120, 250, 290, 315, 10000, 20000,
        10, 20, 300, 600, 900, 6, 7, 8, 100, 200,
        50, 100, 150, 50, 100, 15, 12000, GameCanvas.stageTable[GameCanvas.stageTable.length - 1][1], 1, 3,
        5, 4, 8, 12, GameCanvas.rewardTable[4], GameCanvas.rewardTable[12], GameCanvas.rewardTable[GameCanvas.rewardTable.length - 1], 99999,
        999999, 999999999
    };
    int[] delayTable = new int[] {
        3000, 4000, 5000, 4000, 5000, 4000, 5000, 6000, 5000, 6000,
        5000, 6000, 7000, 6000, 7000, 6000, 7000, 8000, 7000, 8000,
        8000, 9000, 10000, 9000, 10000, 5555, 55555, 555555, 6666, 66666,
        666666, 7777, 77777, 777777, 8888, 88888, 888888, 9999, 99999, 999999
    };
    int[] channelTable = new int[] {
        0, 0, 0, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 5, 5, 6,
        6, 6, 7, 7, 8, 8, 8, 9, 9, 11, 10, 10, 12, 12,
        12, 13, 13, 13, 10, 10, 10, 14, 14, 14
    };
    int fadeInMs = 88;
    int fadeOutMs = 88;
    int pauseMs = 172;
    int resumeMs = 172;
}
