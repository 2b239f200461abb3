// Stand-in for the Google Maps JavaScript API (v3), which can't be loaded here: the parts that the
// Google layer of OpenLayers and GoogleV3DirectionService call. The map is a plain pane of blank
// tiles (@BASE@tiles/); the directions service routes along straight segments between the way
// points, with their great-circle distance and the time at 50 km/h.
(function() {
    var maps = {};
    window.google = { maps: maps };

    maps.MapTypeId = { ROADMAP: "roadmap", SATELLITE: "satellite", HYBRID: "hybrid", TERRAIN: "terrain" };
    maps.ControlPosition = { TOP_LEFT: 1 };
    maps.TravelMode = { DRIVING: "DRIVING", WALKING: "WALKING", BICYCLING: "BICYCLING", TRANSIT: "TRANSIT" };
    maps.DirectionsStatus = { OK: "OK", INVALID_REQUEST: "INVALID_REQUEST" };

    maps.LatLng = function(lat, lng) {
        this.lat = function() { return lat; };
        this.lng = function() { return lng; };
    };
    maps.LatLngBounds = function(sw, ne) {
        this.getSouthWest = function() { return sw; };
        this.getNorthEast = function() { return ne; };
        this.extend = function(p) {
            sw = new maps.LatLng(sw ? Math.min(sw.lat(), p.lat()) : p.lat(), sw ? Math.min(sw.lng(), p.lng()) : p.lng());
            ne = new maps.LatLng(ne ? Math.max(ne.lat(), p.lat()) : p.lat(), ne ? Math.max(ne.lng(), p.lng()) : p.lng());
            return this;
        };
    };
    maps.Point = function(x, y) {
        this.x = x;
        this.y = y;
    };

    var listeners = [];
    maps.event = {
        addListenerOnce: function(target, name, handler) {
            listeners.push({ target: target, name: name, handler: handler });
        },
        trigger: function(target, name) {
            var due = [];
            for (var i = listeners.length - 1; i >= 0; i--) {
                if (listeners[i].target === target && listeners[i].name === name) {
                    due.unshift(listeners.splice(i, 1)[0].handler);
                }
            }
            for (var j = 0; j < due.length; j++) {
                due[j]();
            }
        },
        clearListeners: function(target, name) {
            for (var i = listeners.length - 1; i >= 0; i--) {
                if (listeners[i].target === target && listeners[i].name === name) {
                    listeners.splice(i, 1);
                }
            }
        }
    };

    maps.Map = function(div, options) {
        var map = this;
        div.style.background = "url(@BASE@tiles/google.png)";
        this.controls = {};
        // a control is laid over the map
        this.controls[maps.ControlPosition.TOP_LEFT] = { push: function(control) { div.appendChild(control); } };
        this.getDiv = function() { return div; };
        this.setOptions = function(values) {
            for (var name in values) {
                map[name] = values[name];
            }
        };
        this.setMapTypeId = function(type) { map.mapTypeId = type; };
        this.getCenter = function() { return map.center; };
        this.getZoom = function() { return map.zoom; };
        this.setOptions(options);
        window.setTimeout(function() { maps.event.trigger(map, "tilesloaded"); }, 0);
    };

    function distance(from, to) {
        var lat1 = from.lat() * Math.PI / 180, lat2 = to.lat() * Math.PI / 180;
        var dLat = lat2 - lat1, dLng = (to.lng() - from.lng()) * Math.PI / 180;
        var h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    maps.DirectionsService = function() {
        this.route = function(request, callback) {
            var points = [request.origin];
            for (var i = 0; request.waypoints && i < request.waypoints.length; i++) {
                points.push(request.waypoints[i].location);
            }
            points.push(request.destination);
            var valid = true;
            for (var j = 0; j < points.length; j++) {
                valid = valid && points[j] && !isNaN(points[j].lat()) && !isNaN(points[j].lng());
            }
            if (!valid) {
                window.setTimeout(function() { callback(null, maps.DirectionsStatus.INVALID_REQUEST); }, 0);
                return;
            }
            var legs = [], bounds = new maps.LatLngBounds();
            bounds.extend(points[0]);
            for (var k = 1; k < points.length; k++) {
                var metres = Math.round(distance(points[k - 1], points[k]));
                legs.push({ distance: { value: metres }, duration: { value: Math.round(metres / 1000 / 50 * 3600) },
                        start_location: points[k - 1], end_location: points[k] });
                bounds.extend(points[k]);
            }
            var result = { routes: [{ legs: legs, overview_path: points, bounds: bounds }] };
            window.setTimeout(function() { callback(result, maps.DirectionsStatus.OK); }, 0);
        };
    };
})();
