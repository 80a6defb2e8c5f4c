/*
 * Draws the owner's location accuracy circle, a fixed 25 px target marker and, when the owner has
 * one, a network-reported circle with a centre dot on a map. In edit mode it lets the user drag
 * either the target or the edge of the accuracy circle. updateFromLocation copies the owner's
 * location and target into GeoPoints and the accuracy into the owner. draw projects those points
 * to pixels and keeps the pixels and radius, and onTouchEvent hit-tests against what the last draw
 * left. Drags write straight into the owner's location and target, then call updateFromLocation
 * and ask the map to redraw.
 */
package com.bravalia.juicedefender;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

final class LocationOverlay extends Overlay implements Overlay.Snappable{
	private MapLocation location;
	private GeoPoint locationPoint;
	private GeoPoint targetPoint;
	private GeoPoint otherPoint;
	/**
	 * Screen positions kept from the last draw; onTouchEvent hit-tests against these, so they
	 * trail the map until it redraws.
	 */
	private Point locationPixels = new Point();
	private Point targetPixels = new Point();
	private Point otherPixels = new Point();
	/**
	 * Set only in draw; metersToPixels and the move handling use it, so they rely on draw having
	 * run at least once.
	 */
	private Projection projection;
	private boolean draggingTarget = false;
	private boolean draggingAccuracy = false;
	/**
	 * Set when dragging the target pushed it outside the accuracy circle, so the circle follows
	 * without the containment check; cleared on ACTION_UP.
	 */
	private boolean snapped = false;
	/**
	 * Scratch Location reused on every move to hold the pointer's map position.
	 */
	private Location tempLocation = new Location("");

	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint fillPaint;
	private int radiusPixels;
	/**
	 * Latitude of the location centre, cached by updateFromLocation for metersToPixels.
	 */
	private double latitude;

	public LocationOverlay(MapLocation owner){
		location = owner;
		
		strokePaint.setStrokeWidth(2);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		
		updateFromLocation();
	}
	
	private float metersToPixels(float meters){
		// metersToEquatorPixels gives the scale at the equator, and dividing by cos(latitude)
		// corrects for Mercator stretching; e.g. at 60° cos is 0.5, so 100 m spans twice the
		// equator pixels.
		return (projection.metersToEquatorPixels(meters)/(float)Math.cos(Math.toRadians(latitude)));
	}

	public final void updateFromLocation(){
		latitude = location.location.getLatitude();
		
		locationPoint = MapLocation.toGeoPoint(latitude, location.location.getLongitude());
		targetPoint = MapLocation.toGeoPoint(location.target.getLatitude(), location.target.getLongitude());
		// Accuracy is copied into the owner, and draw and the drag maths read it from there rather
		// than from the Location.
		location.accuracy = location.location.getAccuracy();
	}

	@Override
	public final void draw(Canvas canvas, MapView mapView, boolean shadow){
		final MapLocation owner = this.location;
		super.draw(canvas, mapView, shadow);
		projection = mapView.getProjection();

		projection.toPixels(locationPoint, locationPixels);
		projection.toPixels(targetPoint, targetPixels);

		radiusPixels = (int) metersToPixels(owner.accuracy);
		
		fillPaint.setColor(MapLocation.accuracyFill);
		if(owner.editMode){
			// Dragging handle (circle outline)
			strokePaint.setColor(MapLocation.accuracyStroke);
			canvas.drawCircle(locationPixels.x, locationPixels.y, radiusPixels, strokePaint);
		}
		canvas.drawCircle(locationPixels.x, locationPixels.y, radiusPixels, fillPaint);
		// Painting the same fill over itself while dragging deepens the colour if it is
		// translucent.
		if(draggingAccuracy){
			canvas.drawCircle(locationPixels.x, locationPixels.y, radiusPixels, fillPaint);
		}

		if(owner.editMode){
			// Dragging handle (circle outline)
			strokePaint.setColor(MapLocation.targetStroke);
			// The 25 px marker radius matches normalRange in the touch hit-test, so the visible
			// circle is the grab area.
			canvas.drawCircle(targetPixels.x, targetPixels.y, 25, strokePaint);
		}

		fillPaint.setColor(MapLocation.targetFill);
		canvas.drawCircle(targetPixels.x, targetPixels.y, 25, fillPaint);
		if(draggingTarget){
			canvas.drawCircle(targetPixels.x, targetPixels.y, 25, fillPaint);
		}

		// The network circle is optional and is re-projected on every draw, with its own accuracy
		// as the radius.
		if(owner.network != null){
			otherPoint = MapLocation.toGeoPoint(owner.network.getLatitude(), owner.network.getLongitude());
			projection.toPixels(otherPoint, otherPixels);

			final int otherRadiusPixels = (int) metersToPixels(owner.network.getAccuracy());
			fillPaint.setColor(MapLocation.networkFill);
			canvas.drawCircle(otherPixels.x, otherPixels.y, otherRadiusPixels, fillPaint);

			fillPaint.setColor(MapLocation.networkCenter);
			canvas.drawCircle(otherPixels.x, otherPixels.y, 15, fillPaint);
		}
	}
	
	@Override
	public final boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView){
		// Never snaps to an item.
		return false;
	}
	
	@Override
	public final boolean onTouchEvent(MotionEvent event, MapView mapView){
		boolean handled = true;
		// Outside edit mode every event goes to the map's own handling and is reported unhandled.
		if(!location.editMode){
			super.onTouchEvent(event, mapView);
			handled = false;
		} else switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				int	 dx, dy;
				final int	targetDx, targetDy;
				
				final float x = event.getX();
				final float y = event.getY();
				dx = Math.abs(locationPixels.x - (int) x);
				dy = Math.abs(locationPixels.y - (int) y);
				targetDx = Math.abs(targetPixels.x - (int) x);
				targetDy = Math.abs(targetPixels.y - (int) y);
				final int gpsDistance = (int)Math.sqrt((dx*dx + dy*dy));
				final int targetDistance = (int)Math.sqrt((targetDx*targetDx + targetDy*targetDy));

				final int normalRange = 25;

				// The target wins if both are near. The circle is grabbed when the touch lies
				// within 25 px of its edge on either side; e.g. radius 100 px and a touch 110 px
				// from the centre gives |110-100| = 10 < 25.
				if(targetDistance < normalRange){
					draggingTarget = true;
				}else if(Math.abs(gpsDistance - radiusPixels) < normalRange){
					draggingAccuracy = true;
				}else{
					super.onTouchEvent(event, mapView);
					handled = false;
				}
				break;
			}
			case MotionEvent.ACTION_UP:{
				draggingTarget = false;
				draggingAccuracy = false;
				snapped = false;
				break;
			}
			case MotionEvent.ACTION_MOVE:{
				if(draggingTarget){
					targetPoint = projection.fromPixels((int) event.getX(), (int) event.getY());
					location.target.setLatitude(targetPoint.getLatitudeE6() / 1E6f);
					location.target.setLongitude(targetPoint.getLongitudeE6() / 1E6f);
					
					// Target outside accuracy radius?
					draggingAccuracy = (location.target.distanceTo(location.location) > location.accuracy);
					// When the target leaves the circle, snapped lets this same event fall through
					// to the resize below, so the circle grows to follow the target.
					snapped = draggingAccuracy;
					
					if(!draggingAccuracy){
						mapView.postInvalidate();
						break;
					}
				}
				if(draggingAccuracy){
					// The maths below keeps the circle's edge opposite the pointer roughly fixed
					// and moves the near edge onto the pointer. E.g. accuracy 100 m and pointer
					// 150 m out: ratio 1/3, new radius 125 m, and the centre moves 25 m toward the
					// pointer, so the far edge stays 100 m behind the old centre.
					final GeoPoint mouse = projection.fromPixels((int) event.getX(), (int) event.getY());
					tempLocation.setLongitude(mouse.getLongitudeE6() / 1E6f);
					tempLocation.setLatitude(mouse.getLatitudeE6() / 1E6f);

					final float distance = tempLocation.distanceTo(location.location);

					// Half the accuracy radius relative to the pointer's distance from the centre
					final float ratio = (0.5f * location.accuracy) / distance;
					
					// New centre: weighted mix of the old centre and the pointer position
					final double latitude = (location.location.getLatitude() * (0.5f + ratio) + 
									(tempLocation.getLatitude() * (0.5f - ratio)));
					final double longitude = (location.location.getLongitude() * (0.5f + ratio) + 
									(tempLocation.getLongitude() * (0.5f - ratio)));

					// New radius: mean of the old radius and the pointer's distance
					final float newAccuracy = location.accuracy * ((0.5f + 0.25f / ratio));
					
					final Location tempNew = new Location(location.location);
					tempNew.setLatitude(latitude);
					tempNew.setLongitude(longitude);
					
					// Apply only if the target stays inside the new circle, or after a snap
					if(snapped || tempNew.distanceTo(location.target) < newAccuracy){
						location.location.setLatitude(latitude);
						location.location.setLongitude(longitude);
						location.location.setAccuracy(newAccuracy);
	
						updateFromLocation();
					}
					// The redraw and markChanged run on every accuracy move, even when the new
					// circle was rejected.
					mapView.postInvalidate();
					location.markChanged();
					break;
				}
				// A move with nothing grabbed goes to the map, for panning.
				super.onTouchEvent(event, mapView);
				handled = false;
				break;
			}
			default:{
				// Other actions are returned unhandled without calling the map's own handler.
				handled = false;
				break;
			}
		}
		return handled;
	}
}
