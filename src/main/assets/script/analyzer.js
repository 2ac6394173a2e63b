// Player: ResourceUtils wraps this in (function(){ ... })(). MYGO_SOFT.android_submitPage(formData)
// fills the page's fields with the recorded form data (as record.js writes it) and submits as
// recorded, then tells MYGO_playerHandler (PlayerJavaScriptHandler) how it went.
var SOFT = window.MYGO_SOFT = window.MYGO_SOFT || {};
var player = window.MYGO_playerHandler;

function rootOf(formData) {
    var form = formData.formIndex >= 0 ? document.forms[formData.formIndex] : null;
    return form || document;
}

// A field with neither a name nor an id was recorded as 'field' + its index in the list that
// record.js read: the recorded form's elements, or the page's inputs.
function findField(root, key, field) {
    var byName = root.querySelectorAll('[name]');
    for (var i = 0; i < byName.length; i++) {
        if (byName[i].getAttribute('name') === (field.name || key)) {
            return byName[i];
        }
    }
    var byId = document.getElementById(field.id || key);
    var index = /^field(\d+)$/.exec(key);
    if (byId || !index || field.name || field.id) {
        return byId;
    }
    return (root.elements || document.querySelectorAll('input, select, textarea')).item(Number(index[1])) || null;
}

function labelOf(el) {
    var label = el.id ? document.querySelector('label[for="' + el.id + '"]') : null;
    for (var parent = el.parentNode; !label && parent && parent.tagName; parent = parent.parentNode) {
        if (parent.tagName.toUpperCase() === 'LABEL') {
            label = parent;
        }
    }
    var text = label ? label.textContent : (el.getAttribute('aria-label') || '');
    return text.replace(/\s+/g, ' ').replace(/^\s|\s$/g, '');
}

function setValue(el, value) {
    el.value = value;
    var events = ['input', 'change'];
    for (var i = 0; i < events.length; i++) {
        var event = document.createEvent('HTMLEvents');
        event.initEvent(events[i], true, true);
        el.dispatchEvent(event);
    }
}

function textOf(el) {
    return (el.tagName.toUpperCase() === 'INPUT' ? el.value : el.textContent).replace(/\s+/g, ' ').replace(/^\s|\s$/g, '');
}

function findClickable(root, clicked) {
    if (clicked.id && document.getElementById(clicked.id)) {
        return document.getElementById(clicked.id);
    }
    var candidates = root.querySelectorAll(clicked.tag === 'A' ? 'a' : 'button, input, a');
    for (var i = 0; i < candidates.length; i++) {
        var el = candidates[i];
        if (el.tagName.toUpperCase() === clicked.tag
                && (clicked.name ? el.getAttribute('name') === clicked.name : textOf(el) === clicked.text)) {
            return el;
        }
    }
    return null;
}

SOFT.android_submitPage = function (formData) {
    var root = rootOf(formData);
    var fields = formData.fields || {};
    var missing = 0;
    // A try makes progress when it fills a field that did not hold its recorded value yet.
    var progress = false;
    for (var key in fields) {
        var field = fields[key];
        var el = findField(root, key, field);
        if (!el) {
            missing++;
            continue;
        }
        if (field.type === 'checkbox' || field.type === 'radio') {
            progress = progress || el.checked !== field.checked;
            el.checked = field.checked;
            continue;
        }
        var value = field.value;
        if (field.isSecurityQuestion) {
            var question = labelOf(el);
            if (!(question in field.value)) {
                player.setSubmitResult('recordSecurityQuestion:' + question);
                return;
            }
            value = field.value[question];
        }
        progress = progress || el.value !== value;
        setValue(el, value);
    }
    if (missing > 0) {
        // Some recorded fields are not on the page: fill the rest, and try again only while a try
        // makes progress.
        player.setSubmitResult(progress ? 'partialClick' : 'fieldsMissing');
        return;
    }
    var clicked = formData.clicked;
    if (!clicked) {
        player.setSubmitResult('submittedNoClick');
    } else if (clicked.enter) {
        player.setSubmitResult('submitted');
        if (root.submit) {
            root.submit();
        }
    } else {
        var button = findClickable(root, clicked);
        if (button) {
            player.setSubmitResult('submitted');
            button.click();
        } else if (root !== document) {
            // The recorded button is gone: the recorded form is submitted as it stands.
            player.setSubmitResult('submitted');
            root.submit();
        } else {
            player.setSubmitResult('fieldsMissing');
        }
    }
};
