/*
 * Picks a picture size and preview size for the camera. A lazily created singleton records the
 * window width from Global once, and both supported size lists are sorted widest first. The chosen
 * picture size is the first one that has some preview size wider than the screen with an aspect
 * ratio within 0.2 of its own. The pair and the picture ratio come back in a PPSize, or null when
 * no pair qualifies.
 */
package com.talvitia.ycy.utils;

import android.hardware.Camera;

import com.talvitia.ycy.Global;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraParams {
    private final static String tag = "YCY";

    private static CameraParams myCamPara = null;

    /**
     * The instance is built on the first call; screenWidth is read only in the constructor, so
     * later width changes are not picked up.
     */
    public static CameraParams getInstance() {
        if (myCamPara == null) {
            myCamPara = new CameraParams();
            return myCamPara;
        } else {
            return myCamPara;
        }
    }

    private float screenRate;
    
    private int screenWidth;

    private CameraSizeComparator sizeComparator = new CameraSizeComparator();
    
    private CameraParams(){
    		screenWidth =  Global.getInstance().getWindowWidth();
    }
    
    /**
     * 从大到小查找第一个画面分辨率，使得存在宽度大于屏幕宽度且比例相近的预览分辨率
     * @return 找不到时返回null
     */
    public PPSize getBestSize(Camera.Parameters params){
    		 // 获取摄像头支持的PreviewSize列表
        List<Camera.Size> previewSizeList = params.getSupportedPreviewSizes();
        // Sorting reorders the lists returned by params in place; because the order is widest
        // first, the first match is the widest qualifying picture size.
        Collections.sort(previewSizeList,sizeComparator);
    
        List<Camera.Size> pictrueSizeList = params.getSupportedPictureSizes();
        Collections.sort(pictrueSizeList,sizeComparator);

        Camera.Size prek = null;
        Camera.Size prej = null;
        float rate  = 0.0f;
        boolean bFind = false;
        // For example, a 4000x3000 picture has rate 1.333, so a 1440x1080 preview (1.333) matches
        // if 1440 exceeds screenWidth, while 1920x1080 (1.778) differs by 0.44 and is skipped.
        for (int i = 0; i < pictrueSizeList.size(); i++) {
        		prek = pictrueSizeList.get(i);
        		rate = (prek.width *1.0f ) / prek.height;
        		for (int j = 0; j < previewSizeList.size(); j++) {
            		prej = previewSizeList.get(j);
            		
            		  // 如果Preview宽度大于屏幕宽度且比例和Picture比例相近
                if (prej.width > screenWidth && equalRate(prej, rate)) { 
                	    bFind = true;
                		break;
                }
            }
        		if(bFind){
        			break;
        		}
        }
        
        // prek and prej still hold the last sizes examined when nothing matched, so they are used
        // only when bFind is true.
        PPSize rst = null;
        if(bFind){
        	  rst = new PPSize();
        	  rst.setRate(rate);
        	  rst.setPictureSize(prek);
        	  rst.setPreviewSize(prej);
        }
        
        return rst;
    }
    
    public boolean equalRate(Camera.Size s, float rate) {
        float r = (float) (s.width) / (float) (s.height);
        // The tolerance is absolute on the width/height ratio, so a rate of 1.6 accepts ratios
        // from 1.4 to 1.8.
        return (Math.abs(r - rate) <= 0.2); 
    }
    
    /**
     * Orders sizes by width alone, descending, and treats equal widths as equal; Collections.sort
     * is stable, so such sizes keep their order from the list.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {

					//按照分辨率，从大到小排序			   
			   if(lhs.width == rhs.width){
			    return 0;
			   }else if(lhs.width > rhs.width){
			    return -1;
			   }else{
			    return 1;
			   }
				
			}

	  }
    
    /**
     * Holds the getBestSize result, where rate is the picture size's width divided by its height.
     */
    public class PPSize{    	
    	    private  float rate;
    	    private  Camera.Size previewSize;
    	    private  Camera.Size pictureSize;
    		public float getRate() {
			return rate;
			}

			public void setRate(float rate) {
				this.rate = rate;
			}
    	    
			public  Camera.Size getPreviewSize() {
				return previewSize;
		    }
			
		    public  void setPreviewSize(Camera.Size size) {
				previewSize = size;
		    }
		    
			public  Camera.Size getPictureSize() {
				return pictureSize;
		    }

		    public  void setPictureSize(Camera.Size size) {
				pictureSize = size;
		    }
    }

}
