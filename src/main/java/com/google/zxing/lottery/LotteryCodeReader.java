/*
 * Locates a marker in a binarized image and reports its position as text instead of decoding data.
 * decode takes the black matrix, calls findRightPattern to get a column x, then findBottomPattern
 * with that x to get a row y, and returns null as soon as either gives -1. The Result holds the
 * image size plus x and y as fractions of width and height, one ResultPoint, and no raw bytes or
 * format. Both searches keep their counters in locals, so calls do not affect each other.
 */
package com.google.zxing.lottery;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.lottery.decoder.Decoder;

import java.util.Map;

public class LotteryCodeReader implements Reader {

    private final Decoder decoder = new Decoder();

    /*
     * 查找左下的小框区域
     * 根据13个计数点，找到左下小框区域的y
     */
    private int findBottomPattern(BitMatrix image, int x) {
        // Walks rows from the bottom up; in each row it scans leftward from x and measures runs of
        // equal color. A run counts when its length divided by the run that began the streak
        // rounds to 1. Against a 4-pixel start, runs of 2 to 5 count (0.5 rounds up), but 6 gives
        // 1.5, which rounds to 2 and restarts the streak from that run. The first row where 13
        // runs in a row pass, the start run included, is returned.
        int height = image.getHeight();
        int y = height - 1;

        boolean lastBarColor = image.get(x, y);

        for (; y > 0; y--) {
            int lastBarCount = 0;
            int barCount = 0;
            int patternStart = 0;
            for(int tmpX = x; tmpX > 0; tmpX--){
                boolean barColor = image.get(tmpX, y);
                if(barColor == lastBarColor){
                    barCount++;
                    continue;
                }

                if(lastBarCount != 0 && Math.round(barCount * 1.0 / lastBarCount) == 1L){
                    patternStart++;
                    if(patternStart == 13){
                        return y;
                    }
                } else {
                    lastBarCount = barCount;
                    patternStart = 1;
                }

                lastBarColor = barColor;
                barCount = 0;
            }
        }

        return -1;
    }

    private int findRightPattern(BitMatrix image){
        // Scans columns from the right edge toward the middle and, in each column, upward from
        // every black pixel. Each black run is compared only with the run just before it, and
        // white gaps are not measured. A ratio that does not round to 1 makes the current run the
        // new start. The check comes before the count is raised, so x is returned at the end of
        // the 18th similar run in a row.
        int width = image.getWidth();
        int height = image.getHeight();

        int x = width - 1;
        int maxY = height - 1;

        int minX = x / 2;
        image.get(x, maxY);
        for(; x > minX; x--){
            for(int y = maxY; y > 0; y--){
                if(image.get(x, y)){
                    int patternStart = 0;
                    int blackCount = 0;
                    int preBlackCount = 0;
                    for(int tmpY = y-1; tmpY > 0; tmpY--){
                        if(image.get(x, tmpY)){
                            blackCount++;
                        } else if(blackCount > 0) {
                            if(patternStart > 0) {
                                double b = blackCount * 1.0 / preBlackCount;
                                long ratio = Math.round(b);
                                if(ratio == 1){
                                    if(patternStart == 17){
                                        return x;
                                    }
                                }else{
                                    patternStart = 0;
                                }
                            }
                            patternStart++;
                            preBlackCount = blackCount;
                            blackCount = 0;
                        }
                    }
                }
            }
        }

        return -1;
    }

    private int findRightPatternSmoothed(BitMatrix image){
        int width = image.getWidth();
        int height = image.getHeight();

        for(int r = width-1; r >= 0; r--){
            for(int c = 0; c < height; c++){
                isMostlyBlack(image, width, height, r, c);
            }
        }

        return -1;
    }

    private boolean isMostlyBlack(BitMatrix image, int width, int height, int x, int y){
        // Counts the pixel and its in-bounds neighbours; at an edge four pixels are counted and a
        // 2-2 tie returns false.
        int blackCount = 0;
        int whiteCount = 0;

        if(image.get(x, y)){
            blackCount++;
        } else {
            whiteCount++;
        }

        if( x + 1 < width){
            if(image.get(x+1, y)){
                blackCount++;
            }else{
                whiteCount++;
            }
        }

        if(x - 1 >= 0){
            if(image.get(x-1, y)){
                blackCount++;
            }else{
                whiteCount++;
            }
        }

        if(y + 1 < height){
            if(image.get(x, y+1)){
                blackCount++;
            }else{
                whiteCount++;
            }
        }

        if(y - 1 >= 0){
            if(image.get(x, y-1)){
                blackCount++;
            }else{
                whiteCount++;
            }
        }

        if(blackCount > whiteCount){ // 黑色
            return true;
        }else{
            return false;
        }
    }


    @Override
    public Result decode(BinaryBitmap image) throws NotFoundException {
        return decode(image, null);
    }

    @Override
    public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) throws NotFoundException {
        BitMatrix matrix = image.getBlackMatrix();
        ResultPoint[] points = null;

        matrix.getEnclosingRectangle();
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int x = findRightPattern(matrix);
        if(x < 0){
            return null;
        }

        int y = findBottomPattern(matrix, x);
        if(y < 0){
            return null;
        }

        points = new ResultPoint[1];
        points[0] = new ResultPoint(x, y);
        // For example, x 300 in a width of 400 gives xRatio 0.75.
        double xRatio = x * 1.0 / width;
        double yRatio = y * 1.0 / height;
        String contents = "(w:" + width + ",h:" + height + ")  x:" + xRatio + ",y:" + yRatio;
        return new Result(contents, null, points, null); // zxing has no format for this code
    }

    @Override
    public void reset() {

    }
}
