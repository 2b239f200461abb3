package com.branerix.component.client.widgets.chart;

/**
 * Test helper: HtmlUnit's SVG elements have no animated values, transform lists or bounding boxes. This gives them
 * the parts that the chart uses, kept in the elements' attributes; a text box is 6 pixels a character wide and 12
 * high.
 */
final class HtmlUnitSvg {

    private HtmlUnitSvg() {
    }

    static native void install() /*-{
        var proto = $wnd.SVGElement.prototype;
        if (proto.getBBox) {
            return;
        }
        var attribute = function(name) {
            return {
                get: function() {
                    var element = this;
                    var length = {
                        newValueSpecifiedUnits: function(unit, value) { element.setAttribute(name, value); },
                        convertToSpecifiedUnits: function() {}
                    };
                    Object.defineProperty(length, "value", {
                        get: function() { return parseFloat(element.getAttribute(name)) || 0; },
                        set: function(value) { element.setAttribute(name, value); }
                    });
                    length.valueInSpecifiedUnits = length.value;
                    return { baseVal: length, animVal: length };
                }
            };
        };
        var names = ["x", "y", "width", "height", "rx", "ry", "cx", "cy", "r", "x1", "y1", "x2", "y2"];
        for (var i = 0; i < names.length; i++) {
            Object.defineProperty(proto, names[i], attribute(names[i]));
        }
        Object.defineProperty(proto, "className", {
            get: function() {
                var element = this;
                var name = {};
                Object.defineProperty(name, "baseVal", {
                    get: function() { return element.getAttribute("class") || ""; },
                    set: function(value) { element.setAttribute("class", value); }
                });
                return name;
            }
        });
        Object.defineProperty(proto, "transform", {
            get: function() {
                var element = this;
                var list = {
                    numberOfItems: 0,
                    appendItem: function(item) {
                        element.setAttribute("transform", ((element.getAttribute("transform") || "") + " " + item.text).replace(/^ /, ""));
                        return item;
                    },
                    clear: function() { element.removeAttribute("transform"); }
                };
                return { baseVal: list, animVal: list };
            }
        });
        proto.createSVGTransform = function() {
            return {
                text: "",
                setTranslate: function(x, y) { this.text = "translate(" + x + " " + y + ")"; },
                setScale: function(x, y) { this.text = "scale(" + x + " " + y + ")"; },
                setRotate: function(angle, x, y) { this.text = "rotate(" + angle + " " + x + " " + y + ")"; }
            };
        };
        proto.getBBox = function() {
            var box = { x: 0, y: 0, width: 0, height: 0 };
            var x = parseFloat(this.getAttribute("x")) || 0, y = parseFloat(this.getAttribute("y")) || 0;
            if (this.tagName == "text") {
                box = { x: x, y: y - 10, width: 6 * this.textContent.length, height: 12 };
            } else if (this.getAttribute("width")) {
                box = { x: x, y: y, width: parseFloat(this.getAttribute("width")), height: parseFloat(this.getAttribute("height")) || 0 };
            } else {
                var first = true;
                for (var child = this.firstChild; child; child = child.nextSibling) {
                    if (child.getBBox) {
                        var b = child.getBBox();
                        var left = first ? b.x : Math.min(box.x, b.x), top = first ? b.y : Math.min(box.y, b.y);
                        var right = first ? b.x + b.width : Math.max(box.x + box.width, b.x + b.width);
                        var bottom = first ? b.y + b.height : Math.max(box.y + box.height, b.y + b.height);
                        box = { x: left, y: top, width: right - left, height: bottom - top };
                        first = false;
                    }
                }
            }
            return box;
        };
    }-*/;
}
