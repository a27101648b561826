package stubs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

/**
 * Stand-in for Google Maps' renderer, which needs Play services: installed in place of the SDK's
 * creator (a static field of com.google.android.gms.maps.internal.zzbz in play-services-maps
 * 17.0.0), it lets the real SupportMapFragment hand the app a GoogleMap whose camera, projection,
 * markers, polylines, map type and marker clicks work in memory, drawn as plain shapes on a
 * coloured background.
 */
public class MapsStandIn {

	/** The map of the last SupportMapFragment created. */
	public static FakeMap current;

	public static void install() throws Exception {
		for (Field field : Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredFields()) {
			if (field.getType().isInterface() && returns(field.getType(), ICameraUpdateFactoryDelegate.class) != null) {
				field.setAccessible(true);
				field.set(null, proxy(field.getType(), (method, args) -> creator(method)));
			}
		}
	}

	private interface Answer {
		Object invoke(Method method, Object[] args) throws Exception;
	}

	private static Method returns(Class<?> type, Class<?> result) {
		for (Method m : type.getMethods()) if (m.getReturnType() == result) return m;
		return null;
	}

	private static Object proxy(Class<?> type, Answer handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
			switch (method.getName()) {
				case "equals": if (method.getParameterCount() == 1 && method.getParameterTypes()[0] == Object.class) return self == args[0]; break;
				case "hashCode": if (method.getParameterCount() == 0) return System.identityHashCode(self); break;
				case "toString": if (method.getParameterCount() == 0) return type.getSimpleName() + " stand-in"; break;
				case "asBinder": return null;
			}
			Object result = handler.invoke(method, args == null ? new Object[0] : args);
			return result != null || !method.getReturnType().isPrimitive() ? result : zero(method.getReturnType());
		});
	}

	private static Object zero(Class<?> type) {
		if (type == boolean.class) return false;
		if (type == float.class) return 0f;
		if (type == double.class) return 0d;
		if (type == long.class) return 0L;
		return type == void.class ? null : (Object) 0;
	}

	private static Object creator(Method method) {
		Class<?> type = method.getReturnType();
		if (type == ICameraUpdateFactoryDelegate.class) return proxy(type, MapsStandIn::cameraUpdate);
		if (type.getSimpleName().equals("IMapFragmentDelegate")) return proxy(type, new FakeMap()::fragment);
		// The bitmap descriptor factory: any wrapped value stands for an icon.
		if (type.isInterface()) return proxy(type, (m, args) -> ObjectWrapper.wrap(m.getName()));
		return null;
	}

	/** A camera update is a change of the camera position. */
	private static Object cameraUpdate(Method method, Object[] args) {
		UnaryOperator<CameraPosition> update;
		switch (method.getName()) {
			case "newLatLng": update = c -> new CameraPosition((LatLng) args[0], c.zoom, c.tilt, c.bearing); break;
			case "newLatLngZoom": update = c -> new CameraPosition((LatLng) args[0], (float) args[1], c.tilt, c.bearing); break;
			case "newCameraPosition": update = c -> (CameraPosition) args[0]; break;
			case "zoomTo": update = c -> new CameraPosition(c.target, (float) args[0], c.tilt, c.bearing); break;
			case "zoomIn": update = c -> new CameraPosition(c.target, c.zoom + 1, c.tilt, c.bearing); break;
			case "zoomOut": update = c -> new CameraPosition(c.target, c.zoom - 1, c.tilt, c.bearing); break;
			// Bounds only recentre the camera and keep its zoom, while the real map also changes
			// the zoom to fit the bounds.
			case "newLatLngBounds": case "newLatLngBoundsWithSize":
				update = c -> new CameraPosition(((LatLngBounds) args[0]).getCenter(), c.zoom, c.tilt, c.bearing); break;
			default: update = c -> c;
		}
		return ObjectWrapper.wrap(update);
	}

	/** One map: the fragment's delegate, the map's delegate and the view that draws it. */
	public static class FakeMap {
		public int mapType = GoogleMap.MAP_TYPE_NORMAL;
		public CameraPosition camera = new CameraPosition(new LatLng(-15.78, -47.93), 4, 0, 0);
		/** Each marker's and polyline's properties, by the name of their getters (Position, Title, Points...). */
		public final List<Map<String, Object>> markers = new ArrayList<>();
		public final List<Map<String, Object>> polylines = new ArrayList<>();
		private final Map<Map<String, Object>, Object> delegates = new HashMap<>();
		private Object markerClickListener;
		private View view;
		private final Object map = proxy(IGoogleMapDelegate.class, this::map);

		private Object fragment(Method method, Object[] args) throws Exception {
			switch (method.getName()) {
				case "onCreateView":
					Context context = ((LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0])).getContext();
					view = new MapView(context);
					current = this;
					return ObjectWrapper.wrap(view);
				case "getMapAsync":
					Method ready = args[0].getClass().getMethod(method(args[0].getClass()), IGoogleMapDelegate.class);
					ready.setAccessible(true);
					new Handler(Looper.getMainLooper()).post(() -> {
						try {
							ready.invoke(args[0], map);
						} catch (Exception e) {
							throw new IllegalStateException(e);
						}
					});
					return null;
				case "getMap": return map;
				// The map is always ready here, with no Play services check.
				case "isReady": return true;
				default: return null;
			}
		}

		private static String method(Class<?> callback) {
			for (Method m : callback.getMethods())
				if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == IGoogleMapDelegate.class) return m.getName();
			throw new IllegalArgumentException(callback.getName());
		}

		private Object map(Method method, Object[] args) throws Exception {
			switch (method.getName()) {
				case "addMarker": {
					// Only position, title, snippet and visibility are kept. The icon, anchor and
					// other options are dropped, though the real map applies them.
					MarkerOptions o = (MarkerOptions) args[0];
					Map<String, Object> marker = new HashMap<>();
					marker.put("Position", o.getPosition());
					marker.put("Title", o.getTitle());
					marker.put("Snippet", o.getSnippet());
					marker.put("Visible", o.isVisible());
					return add(markers, marker, method.getReturnType());
				}
				case "addPolyline": {
					PolylineOptions o = (PolylineOptions) args[0];
					Map<String, Object> line = new HashMap<>();
					line.put("Points", new ArrayList<>(o.getPoints()));
					line.put("Color", o.getColor());
					line.put("Width", o.getWidth());
					return add(polylines, line, method.getReturnType());
				}
				case "clear": markers.clear(); polylines.clear(); break;
				case "getMapType": return mapType;
				case "setMapType": mapType = (int) args[0]; break;
				case "getCameraPosition": return camera;
				// Animated moves take effect at once, and the callback passed with them is never
				// called, while the real map animates and then calls onFinish.
				case "moveCamera": case "animateCamera": case "animateCameraWithCallback": case "animateCameraWithDurationAndCallback":
					camera = ((UnaryOperator<CameraPosition>) ObjectWrapper.unwrap((IObjectWrapper) args[0])).apply(camera);
					break;
				case "getProjection": return proxy(method.getReturnType(), this::projection);
				case "setOnMarkerClickListener": markerClickListener = args[0]; break;
				// Other map calls, such as other listeners or UI settings, are accepted and do
				// nothing, returning null or zero.
				default: return null;
			}
			if (view != null) view.postInvalidate();
			return null;
		}

		private Object add(List<Map<String, Object>> list, Map<String, Object> item, Class<?> type) {
			list.add(item);
			Object delegate = proxy(type, (m, args) -> shape(list, item, type, m, args));
			delegates.put(item, delegate);
			if (view != null) view.postInvalidate();
			return delegate;
		}

		/** A marker's or a polyline's delegate: setX stores X, getX and isX read it. */
		private Object shape(List<Map<String, Object>> list, Map<String, Object> item, Class<?> type, Method m, Object[] args) {
			String name = m.getName();
			if (name.equals("remove")) {
				list.remove(item);
			} else if (name.equals("getId")) {
				return "m" + System.identityHashCode(item);
			} else if (name.startsWith("set") && args.length == 1) {
				item.put(name.substring(3), args[0]);
			} else if (name.startsWith("get") || name.startsWith("is")) {
				return item.get(name.substring(name.startsWith("get") ? 3 : 2));
			} else if (args.length == 1 && m.getParameterTypes()[0] == type) {
				return delegates.get(item) == args[0];
			} else if (args.length == 0 && m.getReturnType() == int.class) {
				return System.identityHashCode(item);
			} else if (args.length == 1 && args[0] instanceof IObjectWrapper) {
				item.put("Tag", args[0]);
			} else if (args.length == 0 && m.getReturnType() == IObjectWrapper.class) {
				return item.get("Tag");
			}
			if (view != null) view.postInvalidate();
			return null;
		}

		private Object projection(Method method, Object[] args) {
			if (method.getName().equals("toScreenLocation")) return ObjectWrapper.wrap(toScreen((LatLng) args[0]));
			if (method.getName().equals("fromScreenLocation")) {
				Point p = (Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
				double scale = scale();
				// Latitude maps linearly to pixels here, not through the Mercator projection the
				// real map uses, so away from the equator these points differ from the real map's.
				return new LatLng(camera.target.latitude - (p.y - height() / 2.0) / scale, camera.target.longitude + (p.x - width() / 2.0) / scale);
			}
			return null;
		}

		/** Pixels per degree: a 256-pixel world at zoom 0, as the real map. */
		private double scale() {
			return 256 * Math.pow(2, camera.zoom) / 360;
		}

		private int width() { return view == null || view.getWidth() == 0 ? 1080 : view.getWidth(); }

		private int height() { return view == null || view.getHeight() == 0 ? 1920 : view.getHeight(); }

		private Point toScreen(LatLng position) {
			double scale = scale();
			return new Point((int) Math.round(width() / 2.0 + (position.longitude - camera.target.longitude) * scale),
					(int) Math.round(height() / 2.0 - (position.latitude - camera.target.latitude) * scale));
		}

		/** Taps the marker with that title, as a user does: true when one was there. */
		public boolean click(String title) throws Exception {
			for (Map<String, Object> marker : new ArrayList<>(markers)) {
				if (title.equals(marker.get("Title"))) {
					if (markerClickListener != null)
						for (Method m : markerClickListener.getClass().getMethods())
							if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInstance(delegates.get(marker))) {
								m.setAccessible(true);
								m.invoke(markerClickListener, delegates.get(marker));
							}
					return true;
				}
			}
			return false;
		}

		private class MapView extends View {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

			MapView(Context context) {
				super(context);
			}

			@Override
			protected void onDraw(Canvas canvas) {
				int[] backgrounds = {Color.LTGRAY, 0xFFE8E4D8, 0xFF2E4A2E, 0xFF8D7B5A, 0xFF3E5B3E};
				canvas.drawColor(backgrounds[Math.max(0, Math.min(mapType, backgrounds.length - 1))]);
				for (Map<String, Object> line : polylines) {
					paint.setColor((Integer) line.get("Color") | 0xFF000000);
					paint.setStrokeWidth((Float) line.get("Width"));
					Point last = null;
					for (LatLng point : (List<LatLng>) line.get("Points")) {
						Point p = toScreen(point);
						if (last != null) canvas.drawLine(last.x, last.y, p.x, p.y, paint);
						last = p;
					}
				}
				paint.setTextSize(28);
				for (Map<String, Object> marker : markers) {
					Point p = toScreen((LatLng) marker.get("Position"));
					paint.setColor(Color.RED);
					canvas.drawCircle(p.x, p.y, 14, paint);
					paint.setColor(Color.BLACK);
					if (marker.get("Title") != null) canvas.drawText((String) marker.get("Title"), p.x + 18, p.y + 10, paint);
				}
			}
		}
	}
}
