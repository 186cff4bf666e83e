// DSBridge page side: calls go to the app's _dsbridge object, the app calls the handlers
// registered here through _handleMessageFromNative.
(function () {
  var cbId = 0;
  var handlers = {};
  window.dsBridge = {
    call: function (method, args, cb) {
      if (typeof args === 'function') { cb = args; args = {}; }
      var arg = { data: args === undefined ? null : args };
      if (typeof cb === 'function') {
        var name = 'dscb' + (cbId++);
        window[name] = cb;
        arg._dscbstub = name;
      }
      if (!window._dsbridge) { return null; }
      var ret = window._dsbridge.call(method, JSON.stringify(arg));
      try { return JSON.parse(ret || '{}').data; } catch (e) { return null; }
    },
    register: function (name, fn) { handlers[name] = fn; }
  };
  window._handleMessageFromNative = function (info) {
    var args = JSON.parse(info.data || '[]');
    var fn = handlers[info.method];
    var ret = { id: info.callbackId, complete: true };
    if (fn) { ret.data = fn.apply(null, args); }
    dsBridge.call('_dsb.returnValue', ret);
  };
})();
