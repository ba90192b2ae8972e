/*
 * Plain data holder for one video: ids, name, code, progress, duration, type, order, status and
 * dates.
 */
package com.gallanex.app.camera360;

import java.util.Date;

public class Video {
	String videoGuid;
	String userGuid;
	String name;
	
	String videoCode;
	
	int progression;
	
	int duration;
	
	int type;
	
	int order;
	
	int status;
	
	Date dateCreated;
	Date dateUpdated;
}
