// EasyFacebookDownloader's video detector. BrowserScreen runs it in every page that finishes
// loading. It finds the page's progressive MP4s, its DASH tracks and the video's id, and reports
// each video as JSON through EasyBridge.onVideo, and what it is doing through EasyBridge.onStatus.
(function () {
  if (window.__easyDetector) { window.__easyDetector(); return; }

  var PROGRESSIVE = {
    playable_url: 'SD', browser_native_sd_url: 'SD', sd_src: 'SD', sd_src_no_ratelimit: 'SD',
    playable_url_quality_hd: 'HD', browser_native_hd_url: 'HD', hd_src: 'HD', hd_src_no_ratelimit: 'HD'
  };
  var sent = {};
  var timer = null;

  // The text of a JSON string as the page holds it, escapes and all.
  function unescapeJson(s) {
    try { return JSON.parse('"' + s + '"'); } catch (e) { return s; }
  }

  function unescapeXml(s) {
    return s.replace(/&quot;/g, '"').replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&amp;/g, '&');
  }

  function attr(tag, name) {
    var m = new RegExp('\\b' + name + '="([^"]*)"', 'i').exec(tag);
    return m ? unescapeXml(m[1]) : '';
  }

  // Every "key":"value" in the text whose key is one of keys, at its place in the text.
  function jsonStrings(text, keys) {
    var re = new RegExp('"(' + keys.join('|') + ')"\\s*:\\s*"((?:[^"\\\\]|\\\\.)*)"', 'g');
    var out = [], m;
    while ((m = re.exec(text))) out.push({ key: m[1], value: unescapeJson(m[2]), at: m.index });
    return out;
  }

  function dashTracks(mpd) {
    var tracks = [], sets = /<AdaptationSet\b([^>]*)>([\s\S]*?)<\/AdaptationSet>/g, s, r;
    while ((s = sets.exec(mpd))) {
      var reps = /<Representation\b([^>]*)>([\s\S]*?)<\/Representation>/g;
      while ((r = reps.exec(s[2]))) {
        var base = /<BaseURL>([^<]*)<\/BaseURL>/.exec(r[2]);
        if (!base) continue;
        var audio = /"audio/i.test(s[1] + ' ' + r[1]);
        var height = parseInt(attr(r[1], 'height'), 10) || 0;
        tracks.push({
          a: audio,
          q: audio ? 'Audio' : (attr(r[1], 'FBQualityLabel') || (height ? height + 'p' : 'Video')),
          h: height,
          b: parseInt(attr(r[1], 'bandwidth'), 10) || 0,
          u: unescapeXml(base[1]).trim()
        });
      }
    }
    return tracks;
  }

  function scan() {
    var text = document.documentElement.innerHTML;
    var ids = jsonStrings(text, ['video_id', 'videoId']);
    var videos = {}, order = [];
    // Each stream belongs to the video whose id stands nearest to it in the page.
    function videoAt(at) {
      var id = '', best = Infinity;
      for (var i = 0; i < ids.length; i++) {
        var d = Math.abs(ids[i].at - at);
        if (d < best) { best = d; id = ids[i].value; }
      }
      if (!videos[id]) { videos[id] = { id: id, prog: [], dash: [] }; order.push(id); }
      return videos[id];
    }
    jsonStrings(text, Object.keys(PROGRESSIVE)).forEach(function (f) {
      if (f.value.indexOf('https://') === 0) videoAt(f.at).prog.push({ q: PROGRESSIVE[f.key], u: f.value });
    });
    jsonStrings(text, ['dash_manifest', 'manifest_xml', 'dash_manifest_xml_string']).forEach(function (f) {
      var v = videoAt(f.at);
      v.dash = v.dash.concat(dashTracks(f.value));
    });
    var elements = document.querySelectorAll('video');
    for (var i = 0; i < elements.length; i++) {
      var src = elements[i].currentSrc || elements[i].src || '';
      if (src.indexOf('https://') === 0) videoAt(Infinity).prog.push({ q: 'Standard', u: src });
    }
    var found = 0;
    order.forEach(function (id) {
      var v = videos[id];
      if (!v.prog.length && !v.dash.length) return;
      found++;
      var json = JSON.stringify(v);
      if (!sent[json]) { sent[json] = true; EasyBridge.onVideo(json); }
    });
    EasyBridge.onStatus(found ? 'Found ' + found + ' video(s) on this page.'
      : 'Looking for videos... Play the video if it is not found.');
  }

  // Facebook loads videos late and on scroll, so the page is scanned again as it changes.
  function later() {
    if (!timer) timer = setTimeout(function () { timer = null; scan(); }, 1000);
  }

  window.__easyDetector = scan;
  if (typeof MutationObserver !== 'undefined') {
    new MutationObserver(later).observe(document, { childList: true, subtree: true, attributes: true, attributeFilter: ['src'] });
  }
  scan();
})();
