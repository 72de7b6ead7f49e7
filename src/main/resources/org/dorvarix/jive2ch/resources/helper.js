/*
 * Jive2ch のスレッド表示ページ用スクリプトです。ページの読み込み後にブラウザへ読み込まれます。
 * レス番号、アンカー、ID、リンクへのマウス操作を jive2ch_callback でアプリケーションへ通知します。
 * レスは innerHTML で後から追加されるため、イベントは document で受け取ります。
 */
(function() {

	// イベントの対象となる要素と通知するターゲット文字列を探す
	function find(event) {
		for (var node = event.target; node && node !== document; node = node.parentNode) {
			if (node.nodeType !== 1) continue;
			var target = node.getAttribute("data-target");
			if (target) return { element: node, target: target };
			var href = node.tagName === "A" ? node.getAttribute("href") : null;
			if (href && /^https?:\/\//.test(href)) return { element: node, target: href };
		}
		return null;
	}

	// 要素の位置をウィジェット内の座標で通知する
	function report(kind, found) {
		var r = found.element.getBoundingClientRect();
		jive2ch_callback(kind, found.target, 0, 0,
			Math.max(0, Math.round(r.left)), Math.max(0, Math.round(r.top)),
			Math.max(0, Math.round(r.width)), Math.max(0, Math.round(r.height)));
	}

	document.addEventListener("mouseover", function(event) {
		var found = find(event);
		if (found && found.target.indexOf("num:") !== 0) report("mouseover", found);
	}, false);

	document.addEventListener("click", function(event) {
		var found = find(event);
		if (!found || /^(>>|ID:)/.test(found.target)) return;
		event.preventDefault();
		report("click", found);
	}, false);

	// 新着マークをすべて消す
	window.clear_all_new_mark = function() {
		var marks = document.querySelectorAll(".new");
		for (var i = 0; i < marks.length; i++) {
			marks[i].parentNode.removeChild(marks[i]);
		}
	};
})();
