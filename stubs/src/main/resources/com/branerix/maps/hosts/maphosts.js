// Stand-in for the OpenStreetMap script (the OpenLayers.Layer.OSM.Mapnik layer), and the setting that
// points the map's outside hosts at the stand-ins of MapHostsServlet on this machine (@BASE@): the
// tiles, and Bing's REST services (the Bing layer's imagery metadata, BingDirectionService's routes).
// A map page loads it after OpenLayers.js.
window.GeoMapHosts = { bing: "@BASE@bing/REST/v1/" };

OpenLayers.Layer.OSM.Mapnik = OpenLayers.Class(OpenLayers.Layer.OSM, {
    initialize: function(name, options) {
        OpenLayers.Layer.OSM.prototype.initialize.apply(this, [name, "@BASE@tiles/osm/${z}/${x}/${y}.png", options]);
    },
    CLASS_NAME: "OpenLayers.Layer.OSM.Mapnik"
});

// The Bing layer asks a fixed host for its imagery metadata: ask GeoMapHosts.bing instead.
OpenLayers.Layer.Bing.prototype.loadMetadata = function() {
    this._callbackId = "_callback_" + this.id.replace(/\./g, "_");
    window[this._callbackId] = OpenLayers.Function.bind(OpenLayers.Layer.Bing.processMetadata, this);
    var params = OpenLayers.Util.applyDefaults({ key: this.key, jsonp: this._callbackId, include: "ImageryProviders" },
            this.metadataParams);
    var script = document.createElement("script");
    script.type = "text/javascript";
    script.src = GeoMapHosts.bing + "Imagery/Metadata/" + this.type + "?" + OpenLayers.Util.getParameterString(params);
    script.id = this._callbackId;
    document.getElementsByTagName("head")[0].appendChild(script);
};
