/* Fujifilm device browser: the init page goes on to the page to return to (or to login). */
window.addEventListener('load', function () {
  var init = document.getElementById('fb-init');
  if (!init) {
    return;
  }
  fetch('get-unlock-to').then(function (response) { return response.text(); }).then(function (unlockTo) {
    window.location.href = unlockTo || 'login';
  });
});
