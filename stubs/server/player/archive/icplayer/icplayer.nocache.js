// Stand-in lesson player ${version} (the real icplayer can't be had): shows the pages listed in
// pages/main.xml one at a time with page buttons, scores the choice questions, keeps a state,
// and gives start.html the calls it makes (getPlayerServices, getState/setState, onPageLoaded,
// onExternalEvent). A page may hold <text>, <choice question answers="a|b" correct="index"> and
// <link event data>label</link>, which raises an external event.
window.icPlayerVersion = "${version}";

function icCreatePlayer(elementId) {
    var root = document.getElementById(elementId);
    var base = "", pages = [], current = -1, scores = {}, pageLoaded = [], eventListener = null;

    function readXml(url) {
        var request = new XMLHttpRequest();
        request.open("GET", base + url, false);
        request.send();
        return new DOMParser().parseFromString(request.responseText, "text/xml");
    }

    function pageScore(id) {
        return scores[id] || (scores[id] = {score: 0, maxScore: 0, errorCount: 0, checkCount: 0, mistakeCount: 0});
    }

    function add(tag, text, onclick) {
        var element = document.createElement(tag);
        element.textContent = text;
        if (onclick) {
            element.onclick = onclick;
        }
        root.appendChild(element);
    }

    function answer(s, correct) {
        s.checkCount++;
        s.score = correct ? 1 : 0;
        if (!correct) {
            s.errorCount++;
            s.mistakeCount++;
        }
    }

    function show(index) {
        if (index < 0 || index >= pages.length) {
            return;
        }
        current = index;
        var page = pages[index], s = pageScore(page.id);
        root.innerHTML = "";
        add("h2", page.name);
        var nodes = readXml(page.href).documentElement.childNodes;
        for (var i = 0; i < nodes.length; i++) {
            var node = nodes[i];
            if (node.nodeName === "text") {
                add("p", node.textContent);
            } else if (node.nodeName === "choice") {
                s.maxScore = 1;
                add("p", node.getAttribute("question"));
                var answers = node.getAttribute("answers").split("|");
                for (var a = 0; a < answers.length; a++) {
                    add("button", answers[a], answer.bind(null, s, String(a) === node.getAttribute("correct")));
                }
            } else if (node.nodeName === "link") {
                add("button", node.textContent, eventListener && eventListener.bind(null,
                    node.getAttribute("event"), node.getAttribute("data") || ""));
            }
        }
        add("button", "<", function () { show(current - 1); });
        add("button", ">", function () { show(current + 1); });
        for (var l = 0; l < pageLoaded.length; l++) {
            pageLoaded[l]();
        }
    }

    var services = {
        getCurrentPageIndex: function () { return current; },
        getCommands: function () {
            return {
                gotoPageIndex: show,
                gotoPageId: function (id) {
                    for (var i = 0; i < pages.length; i++) {
                        if (pages[i].id === id) {
                            show(i);
                        }
                    }
                }
            };
        },
        getPresentation: function () {
            return {
                getPageCount: function () { return pages.length; },
                getPage: function (i) {
                    return {getId: function () { return pages[i].id; }, getName: function () { return pages[i].name; }};
                }
            };
        },
        getScoreService: function () {
            function sum(field) {
                var total = 0;
                for (var i = 0; i < pages.length; i++) {
                    total += pageScore(pages[i].id)[field];
                }
                return total;
            }
            return {
                getPageScoreById: pageScore,
                getTotalScore: function () { return sum("score"); },
                getMaxScore: function () { return sum("maxScore"); }
            };
        }
    };

    return {
        load: function (url, index) {
            base = url.substring(0, url.lastIndexOf("/") + 1);
            var list = readXml(url.substring(base.length)).getElementsByTagName("page");
            for (var i = 0; i < list.length; i++) {
                pages.push({id: list[i].getAttribute("id"), name: list[i].getAttribute("name"), href: list[i].getAttribute("href")});
            }
            show(Math.min(index, pages.length - 1));
        },
        getPlayerServices: function () { return services; },
        getState: function () { return JSON.stringify({page: current, scores: scores}); },
        setState: function (state) { scores = JSON.parse(state).scores || {}; },
        onPageLoaded: function (listener) { pageLoaded.push(listener); },
        onExternalEvent: function (listener) { eventListener = listener; },
        setBookMode: function () { root.className = "book"; },
        showCover: function (cover) { root.className = cover ? "book cover" : "book"; }
    };
}

window.icOnAppLoaded();
