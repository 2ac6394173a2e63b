// Player: ResourceUtils wraps this in (function(){ ... })(). MYGO_PAGE_READY.android_isReady(formData)
// tells MYGO_readyHandler (ReadyJavaScriptHandler) whether the page holds the recorded fields yet.
var READY = window.MYGO_PAGE_READY = window.MYGO_PAGE_READY || {};

READY.android_isReady = function (formData) {
    var form = formData.formIndex >= 0 ? document.forms[formData.formIndex] : null;
    var root = form || document;
    var fields = formData.fields || {};
    var ready = formData.formIndex < 0 || !!form;
    for (var key in fields) {
        var name = fields[key].name || key;
        var found = false;
        var named = root.querySelectorAll('[name]');
        for (var i = 0; i < named.length && !found; i++) {
            found = named[i].getAttribute('name') === name;
        }
        // A field with neither a name nor an id was recorded as 'field' + its index in the list
        // that record.js read: the recorded form's elements, or the page's inputs.
        var index = /^field(\d+)$/.exec(key);
        if (index && !fields[key].name && !fields[key].id) {
            var elements = root.elements || document.querySelectorAll('input, select, textarea');
            found = found || !!elements.item(Number(index[1]));
        }
        ready = ready && (found || !!document.getElementById(fields[key].id || key));
    }
    window.MYGO_readyHandler.setFormReady(ready);
};
