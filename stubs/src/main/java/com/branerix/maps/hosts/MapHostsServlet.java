// Stand-in for the outside hosts of the map widget (GeoMapWidget), which can't be reached here: the
// tile servers of OpenStreetMap and Bing (a blank tile for every tile), Bing's REST services (the
// imagery metadata of the Bing layer, and routes: straight segments between the way points, with
// their great-circle distance and the time at 50 km/h), the Google Maps script (google-maps.js)
// and the OpenStreetMap script with the settings that point OpenLayers here (maphosts.js). It also
// serves the OpenLayers 2 script of the webjar on the class path. Mapped at /maphosts/*; a map page
// loads maphosts/openlayers/OpenLayers.js, maphosts/google/maps/api/js and maphosts/maphosts.js.
package com.branerix.maps.hosts;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MapHostsServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    /** The version of the org.webjars:openlayers dependency. */
    private static final String OPENLAYERS = "META-INF/resources/webjars/openlayers/2.13.1";
    private static final double EARTH_RADIUS_KM = 6371.0;
    private static final double SPEED_KM_H = 50.0;

    private byte[] m_tile;

    @Override
    protected void doGet(HttpServletRequest a_request, HttpServletResponse a_response) throws IOException
    {
        String path = a_request.getPathInfo() == null ? "" : a_request.getPathInfo();
        String base = a_request.getContextPath() + a_request.getServletPath() + "/";
        if (path.startsWith("/openlayers/"))
        {
            sendResource(a_response, OPENLAYERS + path.substring("/openlayers".length()), null);
        }
        else if (path.equals("/maphosts.js"))
        {
            sendResource(a_response, "com/branerix/maps/hosts/maphosts.js", base);
        }
        else if (path.equals("/google/maps/api/js"))
        {
            sendResource(a_response, "com/branerix/maps/hosts/google-maps.js", base);
        }
        else if (path.startsWith("/tiles/"))
        {
            a_response.setContentType("image/png");
            a_response.getOutputStream().write(getTile());
        }
        else if (path.startsWith("/bing/REST/v1/Imagery/Metadata/"))
        {
            sendJsonp(a_request, a_response, getImageryMetadata(a_request, base));
        }
        else if (path.equals("/bing/REST/v1/Routes"))
        {
            sendJsonp(a_request, a_response, getRoute(a_request));
        }
        else
        {
            a_response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    private void sendResource(HttpServletResponse a_response, String a_name, String a_base) throws IOException
    {
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(a_name))
        {
            if (in == null)
            {
                a_response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = getServletContext().getMimeType(a_name);
            a_response.setContentType(type != null ? type : "text/javascript");
            byte[] data = in.readAllBytes();
            if (a_base != null)
            {
                data = new String(data, StandardCharsets.UTF_8).replace("@BASE@", a_base).getBytes(StandardCharsets.UTF_8);
            }
            a_response.getOutputStream().write(data);
        }
    }

    private static void sendJsonp(HttpServletRequest a_request, HttpServletResponse a_response, String a_json) throws IOException
    {
        a_response.setContentType("text/javascript");
        a_response.setCharacterEncoding("UTF-8");
        a_response.getWriter().write(a_request.getParameter("jsonp") + "(" + a_json + ");");
    }

    private synchronized byte[] getTile() throws IOException
    {
        if (m_tile == null)
        {
            BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(new Color(0xF2EFE9));
            graphics.fillRect(0, 0, 256, 256);
            graphics.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            m_tile = out.toByteArray();
        }
        return m_tile;
    }

    private static String getImageryMetadata(HttpServletRequest a_request, String a_base)
    {
        // Any key that is not empty is accepted here, whereas Bing's REST services also answer 401
        // to a key they do not know.
        if (isEmpty(a_request.getParameter("key")))
        {
            return getError(401, "Unauthorized", "Access was denied: no key was given.");
        }
        // No protocol in the URLs: the layer replaces a leading http: with its own protocol.
        return "{\"statusCode\":200,\"statusDescription\":\"OK\",\"brandLogoUri\":\"" + a_base + "tiles/logo.png\","
                + "\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{\"imageUrl\":\"" + a_base
                + "tiles/bing/{subdomain}/{quadkey}.png?culture={culture}\",\"imageUrlSubdomains\":[\"t0\",\"t1\"],"
                + "\"imageWidth\":256,\"imageHeight\":256,\"zoomMin\":1,\"zoomMax\":19,\"imageryProviders\":[]}]}]}";
    }

    private static String getRoute(HttpServletRequest a_request)
    {
        // As with the imagery metadata, any key that is not empty passes, unlike Bing, which
        // rejects a key it does not know.
        if (isEmpty(a_request.getParameter("key")))
        {
            return getError(401, "Unauthorized", "Access was denied: no key was given.");
        }
        List<double[]> points = new ArrayList<>();
        try
        {
            for (int i = 0; a_request.getParameter("wp." + i) != null; i++)
            {
                String[] latLon = a_request.getParameter("wp." + i).split(",");
                points.add(new double[] { Double.parseDouble(latLon[0].trim()), Double.parseDouble(latLon[1].trim()) });
            }
        }
        catch (RuntimeException e)
        {
            return getError(400, "Bad Request", "A way point is not a latitude,longitude pair.");
        }
        if (points.size() < 2)
        {
            return getError(400, "Bad Request", "At least two way points are required.");
        }
        double distance = 0;
        double south = 90, west = 180, north = -90, east = -180;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < points.size(); i++)
        {
            double[] point = points.get(i);
            if (i > 0)
            {
                distance += getDistance(points.get(i - 1), point);
                line.append(',');
            }
            south = Math.min(south, point[0]);
            north = Math.max(north, point[0]);
            west = Math.min(west, point[1]);
            east = Math.max(east, point[1]);
            line.append(format("[%s,%s]", point[0], point[1]));
        }
        double duration = Math.round(distance / SPEED_KM_H * 3600);
        // Unlike a Bing route, this resource has no routeLegs, and routePath is sent on every
        // request, where Bing adds it only when the routeAttributes parameter asks for it.
        return "{\"statusCode\":200,\"statusDescription\":\"OK\",\"resourceSets\":[{\"estimatedTotal\":1,\"resources\":[{"
                + format("\"bbox\":[%s,%s,%s,%s],", south, west, north, east)
                + format("\"distanceUnit\":\"Kilometer\",\"durationUnit\":\"Second\",\"travelDistance\":%s,\"travelDuration\":%s,", distance, duration)
                + "\"routePath\":{\"line\":{\"type\":\"LineString\",\"coordinates\":[" + line + "]}}}]}]}";
    }

    /** The great-circle distance in kilometres between two latitude, longitude pairs. */
    private static double getDistance(double[] a_from, double[] a_to)
    {
        double lat1 = Math.toRadians(a_from[0]);
        double lat2 = Math.toRadians(a_to[0]);
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(a_to[1] - a_from[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String getError(int a_code, String a_description, String a_details)
    {
        return format("{\"statusCode\":%s,\"statusDescription\":\"%s\",\"errorDetails\":[\"%s\"],\"resourceSets\":[]}",
                a_code, a_description, a_details);
    }

    private static String format(String a_format, Object... a_args)
    {
        return String.format(Locale.ROOT, a_format, a_args);
    }

    private static boolean isEmpty(String a_value)
    {
        return a_value == null || a_value.isEmpty();
    }
}
