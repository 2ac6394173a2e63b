// Recorder: ResourceUtils wraps this in (function(){ ... })() and runs it on every page the
// recorder loads, so it defines window.MYGO_SOFT once per page. It reports to
// MYGO_androidRecorderHandler (RecorderJavaScriptHandler) what the user types and clicks, as form
// data of the shape {"fields": {KEY: {"type", "value", "label", ...}}, "clicked": {...}}.
if (window.MYGO_SOFT && window.MYGO_SOFT.recorder) {
    return;
}
var handler = window.MYGO_androidRecorderHandler;
var SOFT = window.MYGO_SOFT = window.MYGO_SOFT || {};
SOFT.recorder = true;
SOFT.checkSecurityQ = false;

var SKIPPED_TYPES = ['hidden', 'submit', 'button', 'reset', 'image', 'file'];
var data = null;
var lastUserAction = 0;
var listening = false;

function isField(el) {
    if (!el || !el.tagName) {
        return false;
    }
    var tag = el.tagName.toUpperCase();
    if (tag === 'SELECT' || tag === 'TEXTAREA') {
        return true;
    }
    return tag === 'INPUT' && SKIPPED_TYPES.indexOf((el.type || 'text').toLowerCase()) < 0;
}

function labelOf(el) {
    var label = null;
    if (el.id) {
        label = document.querySelector('label[for="' + el.id + '"]');
    }
    for (var parent = el.parentNode; !label && parent && parent.tagName; parent = parent.parentNode) {
        if (parent.tagName.toUpperCase() === 'LABEL') {
            label = parent;
        }
    }
    var text = label ? label.textContent : (el.getAttribute('aria-label') || '');
    return text.replace(/\s+/g, ' ').replace(/^\s|\s$/g, '');
}

function isQuestion(text) {
    return /\?$/.test(text);
}

function keyOf(el, index) {
    return el.name || el.id || ('field' + index);
}

function describeField(el) {
    var type = el.tagName.toUpperCase() === 'INPUT' ? (el.type || 'text').toLowerCase() : el.tagName.toLowerCase();
    var field = {
        'type': type,
        'value': el.value,
        'label': labelOf(el),
        'placeholder': el.getAttribute('placeholder') || '',
        'id': el.id || '',
        'className': el.className || '',
        'name': el.name || ''
    };
    if (type === 'checkbox' || type === 'radio') {
        field.checked = el.checked;
    }
    if (SOFT.checkSecurityQ && type !== 'password' && isQuestion(field.label)) {
        field.isSecurityQuestion = true;
        field.value = {};
        field.value[field.label] = el.value;
    }
    return field;
}

function formIndexOf(form) {
    for (var i = 0; i < document.forms.length; i++) {
        if (document.forms[i] === form) {
            return i;
        }
    }
    return -1;
}

// Reads every field of the form the user is filling in (the whole page when it has no form).
function collect(form) {
    var elements = form ? form.elements : document.querySelectorAll('input, select, textarea');
    var fields = {};
    var hasPassword = false;
    var hasText = false;
    for (var i = 0; i < elements.length; i++) {
        var el = elements[i];
        if (!isField(el) || el.value === '') {
            continue;
        }
        var field = describeField(el);
        fields[keyOf(el, i)] = field;
        if (field.type === 'password') {
            hasPassword = true;
        } else if (field.type !== 'checkbox' && field.type !== 'radio') {
            hasText = true;
        }
    }
    data = {
        'fields': fields,
        'formIndex': formIndexOf(form),
        'action': form ? (form.getAttribute('action') || '') : '',
        'clicked': data && data.formIndex === formIndexOf(form) ? data.clicked : null
    };
    handler.setHasPasswordValue(hasPassword);
    handler.setHasTextValue(hasText);
}

function report() {
    handler.setFormData(JSON.stringify(data));
}

function describeClickable(el) {
    return {
        'tag': el.tagName.toUpperCase(),
        'type': (el.getAttribute('type') || '').toLowerCase(),
        'id': el.id || '',
        'name': el.getAttribute('name') || '',
        'text': (el.tagName.toUpperCase() === 'INPUT' ? el.value : el.textContent).replace(/\s+/g, ' ').replace(/^\s|\s$/g, ''),
        'href': el.getAttribute('href') || ''
    };
}

function clickableOf(el) {
    for (; el && el.tagName; el = el.parentNode) {
        var tag = el.tagName.toUpperCase();
        var type = (el.getAttribute('type') || '').toLowerCase();
        if (tag === 'BUTTON' || tag === 'A' || (tag === 'INPUT' && (type === 'submit' || type === 'button' || type === 'image'))) {
            return el;
        }
    }
    return null;
}

function onFieldChanged(event) {
    var el = event.target;
    if (!isField(el)) {
        return;
    }
    lastUserAction = new Date().getTime();
    handler.setUserDidEnterText();
    collect(el.form);
    report();
}

function onClick(event) {
    var el = clickableOf(event.target);
    if (!el) {
        return;
    }
    lastUserAction = new Date().getTime();
    var href = el.getAttribute('href');
    if (el.tagName.toUpperCase() === 'A' && !el.form && data === null) {
        // A link that the page's own script follows leaves no request of its own, so it is
        // recorded as a step to click; a plain link is recorded as the page it leads to.
        if (href === null || href === '' || href.charAt(0) === '#' || href.indexOf('javascript:') === 0) {
            handler.createAnchorClickRequestDataResult(JSON.stringify({'fields': {}, 'formIndex': -1, 'clicked': describeClickable(el)}), document.URL);
        }
        return;
    }
    collect(el.form || null);
    data.clicked = describeClickable(el);
    handler.initLastFormClickTime();
    report();
    handler.onReceiveActionFromJS(handler.getUserClickedAction());
}

function onKeyDown(event) {
    lastUserAction = new Date().getTime();
    if ((event.keyCode === 13 || event.key === 'Enter') && isField(event.target)) {
        collect(event.target.form);
        data.clicked = {'enter': true};
        handler.initLastFormClickTime();
        report();
        handler.onReceiveActionFromJS(handler.getUserClickedGoOrDoneAction());
    }
}

function watchRequests() {
    var send = XMLHttpRequest.prototype.send;
    var open = XMLHttpRequest.prototype.open;
    XMLHttpRequest.prototype.open = function (method, url) {
        this.mygoUrl = url;
        return open.apply(this, arguments);
    };
    XMLHttpRequest.prototype.send = function () {
        // Only requests the user set off are steps of the login.
        if (new Date().getTime() - lastUserAction < 1000) {
            handler.onReceiveActionFromJS(handler.getXmlHttpRequestAction() + this.mygoUrl);
        }
        return send.apply(this, arguments);
    };
}

SOFT.recordForms = function () {
    if (!listening) {
        listening = true;
        document.addEventListener('input', onFieldChanged, true);
        document.addEventListener('change', onFieldChanged, true);
        document.addEventListener('click', onClick, true);
        document.addEventListener('keydown', onKeyDown, true);
        window.addEventListener('beforeunload', function () {
            SOFT.redirectedByScript = new Date().getTime() - lastUserAction > 1000;
        });
        watchRequests();
    }
    var frames = document.getElementsByTagName('iframe');
    for (var i = 0; i < frames.length; i++) {
        if (frames[i].src) {
            handler.checkAndLoadIframeWindow(frames[i].src, document.URL);
        }
    }
    handler.scriptDidLoad();
};

SOFT.recordFormsWhenLoaded = function () {
    if (document.readyState === 'complete') {
        SOFT.recordForms();
    } else {
        window.addEventListener('load', SOFT.recordForms);
    }
};

SOFT.recordFormsWithDelay = function () {
    setTimeout(SOFT.recordForms, 500);
};

// The request with this page's data was stored: what is typed from now on is the next step.
SOFT.clearAfterRequestSaved = function () {
    data = null;
};

SOFT.isRedirectByJS = function () {
    return !!document.querySelector('meta[http-equiv="refresh"], meta[http-equiv="Refresh"]') || SOFT.redirectedByScript === true;
};

// After an answer to a security question was sent, a page that still asks one means it failed.
SOFT.checkSecurityQuestionFailure = function () {
    var elements = document.querySelectorAll('input, select, textarea');
    for (var i = 0; i < elements.length; i++) {
        if (isField(elements[i]) && elements[i].type !== 'password' && isQuestion(labelOf(elements[i]))) {
            handler.setLoginFailure();
            return;
        }
    }
};
